/*
 * Places the clarity list according to fullScreen. setFullScreen must be called before the view is
 * built, because getListGravity is read only once, in onCreateView.
 */
package com.obvizo.obvizo.dialog;

import android.view.Gravity;

/**
 * The stream clarities to choose from: at the right side over a full-screen video, else at the bottom.
 */
public class VideoClarityListDialog extends BaseListDialogFragment {
    boolean fullScreen;

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    protected int getListGravity() {
        return fullScreen ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
    }
}
