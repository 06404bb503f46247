/*
 * Switches one included status layout between a spinner, a message state and hidden. The
 * constructor looks up the four child views once. Every show path first makes the whole layout
 * visible, then picks which children appear, while showContent, hide and reset all collapse the
 * layout. The retry button appears only when the state allows a retry and setButtonVisible hasn't
 * turned it off; that switch is remembered for later calls.
 */
package com.obvizo.obvizo.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvizo.obvizo.R;

/**
 * Drives a status view (layout view_empty, included as errorLayout): a loading spinner, or an
 * icon with a message and a retry button (hidden for an empty result or by setButtonVisible).
 */
public class EmptyViewHelper {

    private Context context;
    private View layout;
    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView textView;
    private Button button;
    /**
     * Sticky switch read by every later show call, so a retry button turned off stays off for
     * showError and showMessage too.
     */
    private boolean buttonVisible = true;

    public EmptyViewHelper(Context context, View errorLayout) {
        this.context = context;
        this.layout = errorLayout;
        progressBar = errorLayout.findViewById(R.id.pbEmptyLoading);
        iconView = errorLayout.findViewById(R.id.ivEmptyIcon);
        textView = errorLayout.findViewById(R.id.tvEmptyText);
        button = errorLayout.findViewById(R.id.btnEmptyRetry);
    }

    public void showLoading() {
        layout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    public void showContent() {
        hide();
    }

    public void hide() {
        layout.setVisibility(View.GONE);
    }

    public void reset() {
        // Only the text is cleared; the icon resource and the buttonVisible switch keep their
        // values.
        textView.setText("");
        hide();
    }

    public void showMessage(String msg) {
        show(msg, null, true);
    }

    public void showMessage(String msg, int icon) {
        show(msg, icon, true);
    }

    public void showMessageWithIcon(String msg, Integer icon) {
        show(msg, icon, true);
    }

    /** An empty result has nothing to retry; sub, when given, goes on a second line. */
    public void showEmpty(String msg, String sub, int icon) {
        show(sub == null ? msg : msg + "\n" + sub, icon, false);
    }

    public void showError(String msg, int icon) {
        show(msg, icon, true);
    }

    public void setErrorClick(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setButtonVisible(boolean visible) {
        buttonVisible = visible;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void show(String msg, Integer icon, boolean retry) {
        layout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Both null and 0 mean no icon, so showMessage(msg) and an icon argument of 0 hide the
        // image instead of loading resource 0.
        if (icon != null && icon != 0) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        textView.setText(msg);
        textView.setVisibility(View.VISIBLE);
        // Example: showEmpty passes retry false, so the button stays hidden even when
        // buttonVisible is true.
        button.setVisibility(retry && buttonVisible ? View.VISIBLE : View.GONE);
    }
}
