/*
 * Shows a popup menu inside a transparent, full-screen dialog, placed next to an anchor view and
 * filled from a `MenuDataSource`. The caller sets the data source and then calls `showAnchored`,
 * because `initViews` reads both the data source and the anchor when the view is created.
 * `initViews` builds the list, positions the menu and runs a 150 ms fade-and-scale-in. Tapping an
 * item forwards its position to the data source, and tapping either an item or the background
 * calls `hideMenu`. `hideMenu` animates the menu out and dismisses the fragment only once that
 * animation ends.
 */
package com.obvizo.obvizo.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.util.DisplayUtil;

/**
 * 菜单层
 */

public class MenuDialogFragment extends DialogFragment {

    /**
     * These views are assigned in `initViews`, so `hideMenu` and `updateMenuPosition` need the
     * view to exist first.
     */
    RelativeLayout menuLayout;
    ListView listView;
    MenuDataSource dataSource;
    MenuAdapter adapter;
    /**
     * `anchor` is set only by `showAnchored`; when it is null the menu stays where the layout puts
     * it.
     */
    View anchor, background;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in `onCreate`, before `onCreateDialog` builds the dialog that
        // uses it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, so this is done right after
        // the dialog is created.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // On Lollipop and later the window draws behind a transparent status bar, so the
        // background view can cover the full screen.
        Window window = this.getDialog().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialog_menu, null);
        initViews(v);
        return v;
    }
    public void initViews(View v) {
        background = v.findViewById(R.id.rlbackground);
        listView = v.findViewById(R.id.lvMenu);
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        menuLayout = v.findViewById(R.id.rlMenu);
        background.setOnClickListener(backgroundClickListener);
        // Positioning happens once, at view creation; moving the anchor later needs another call
        // to `updateMenuPosition`.
        updateMenuPosition();
        // With no data source or a count of 0, the list is hidden, but the menu container still
        // animates in.
        if(dataSource == null || dataSource.getCount2() == 0) {
            listView.setVisibility(View.GONE);
        }
        // `play().with()` runs the three animators together: alpha from 0 to 1 and both scales
        // from 0.4 to 1 over 150 ms, while the background fades in at the same speed.
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(ObjectAnimator.ofFloat(menuLayout, "alpha", 0, 1))
                .with(ObjectAnimator.ofFloat(menuLayout, "scaleY", 0.4f, 1f))
                .with(ObjectAnimator.ofFloat(menuLayout, "scaleX", 0.4f, 1f));
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        alphaAnimation.setDuration(150);
        animationSet.setDuration(150);
        animationSet.start();
        background.startAnimation(alphaAnimation);
    }

    /**
     * The adapter reads `dataSource` on every call instead of copying it, and reports zero rows
     * while it is null.
     */
    class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(dataSource == null)
                return 0;
            return dataSource.getCount2();
        }

        @Override
        public Object getItem(int position) {
            if(dataSource != null)
                return dataSource.getLabel(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; otherwise a new row is inflated without a parent.
            convertView = convertView != null ? convertView :
                    LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_dialog_list, null);
            View diving = convertView.findViewById(R.id.diving);
            // The divider is reset to visible on every bind because a recycled row may have been
            // the last one. With a count of 3, only position 2 gets 2 + 1 == 3 and hides it.
            diving.setVisibility(View.VISIBLE);
            TextView item = convertView.findViewById(R.id.choose_cam);
            if (dataSource != null) {
                item.setText(dataSource.getLabel(position));
                // An icon id of 0 means no icon. The else branch clears drawables so a recycled
                // row does not keep an earlier icon.
                if (dataSource.getIcon(position) != 0) {
                    Drawable leftIcon = getActivity().getResources().getDrawable(dataSource.getIcon(position));
                    // Bounds use the intrinsic width and minimum height, since
                    // `setCompoundDrawables` draws nothing without bounds.
                    leftIcon.setBounds(0, 0, leftIcon.getIntrinsicWidth(), leftIcon.getMinimumHeight());
                    item.setCompoundDrawablePadding(DisplayUtil.dp2px(getActivity(), 10f));
                    item.setCompoundDrawables(leftIcon, null, null, null);
                } else {
                    item.setCompoundDrawables(null, null, null, null);
                }
                if(position + 1 == dataSource.getCount2())
                    diving.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    /**
     * The data source is told about the tap before the menu starts closing, and the menu closes
     * after every item tap.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if(dataSource != null) {
                dataSource.onClick(position);
            }
            hideMenu();
        }
    };
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMenu();
        }
    };
    public void updateMenuPosition() {
        if (anchor != null) {
            // The menu's right side lines up near the anchor's right edge: x = anchor x + anchor
            // width − 140 dp − 10 px. If 140 dp gives 420 px, an anchor at x 900 with width 60
            // puts the menu at 900 − 420 + 60 − 10 = 530. Y adds `anchor.getWidth()` plus 18 dp
            // below the anchor's y.
            menuLayout.setX(anchor.getX() - DisplayUtil.dp2px(getActivity(), 140f) + anchor.getWidth() - 10f);
            menuLayout.setY(anchor.getY() + anchor.getWidth() + DisplayUtil.dp2px(getActivity(), 18f));
        }
    }

    public void setDataSource(MenuDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * `getCount2` gives the row count, `getIcon` a drawable resource id or 0 for none, and
     * `onClick` receives the tapped row's position.
     */
    public interface MenuDataSource {
        int getCount2();

        String getLabel(int pos);

        int getIcon(int pos);

        void onClick(int pos);
    }

    /**
     * This reverses the opening animation, and `dismiss()` is called from `dismissListener` only
     * after the animator set finishes.
     */
    public void hideMenu() {
        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(ObjectAnimator.ofFloat(menuLayout, "alpha", 1, 0))
                .with(ObjectAnimator.ofFloat(menuLayout, "scaleY", 1f, 0.4f))
                .with(ObjectAnimator.ofFloat(menuLayout, "scaleX", 1f, 0.4f));
        animationSet.setDuration(150);
        Animation alphaAnimation = new AlphaAnimation(1f, 0.0f);
        alphaAnimation.setDuration(150);
        background.startAnimation(alphaAnimation);
        animationSet.addListener(dismissListener);
        animationSet.start();
    }
    /**
     * This calls `super.show` directly, so the duplicate-tag check in `show` below does not apply
     * here.
     */
    public void showAnchored(FragmentManager manager, String tag, View anchor) {
        this.anchor = anchor;
        super.show(manager, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The fragment is only shown when no fragment with this tag exists or the existing one is
        // not added, which keeps repeated calls from stacking menus.
        Fragment fragment = manager.findFragmentByTag(tag);
        if(fragment == null || (!fragment.isAdded())) {
            super.show(manager, tag);
        }
    }

    Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The fragment is dismissed only here, after the closing animation ends, so the menu
            // stays visible while it fades.
            dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
