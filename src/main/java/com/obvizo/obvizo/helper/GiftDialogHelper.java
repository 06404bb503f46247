/*
 * Builds a gift dialog, wires the caller's gift and dismiss listeners into it and shows it. The
 * dialog is returned so that the caller can keep hold of it.
 */
package com.obvizo.obvizo.helper;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.obvizo.obvizo.dialog.GiftDialog;
import com.obvizo.obvizo.dialog.GiftHorizontalDialog;
import com.obvizo.obvizo.dialog.GiftPortraitDialog;

/**
 * Opens a room's gift panel: the landscape one over a full-screen video, else the portrait one.
 */
public class GiftDialogHelper {
    Activity activity;

    public GiftDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public GiftDialog showGiftDialog(FragmentActivity activity, String roomNum, boolean isFullScreen,
                                     GiftDialog.OnGiftClickListener clickListener, GiftDialog.OnDismissListener dismissListener) {
        // Full screen picks GiftHorizontalDialog, otherwise GiftPortraitDialog; both are handled
        // through the GiftDialog type.
        GiftDialog dialog = isFullScreen ? new GiftHorizontalDialog() : new GiftPortraitDialog();
        dialog.setRoomNum(roomNum);
        dialog.setOnGiftClickListener(clickListener);
        dialog.setOnDismissListener(dismissListener);
        // Shown through the support FragmentManager of the activity passed to this method, under
        // the tag "GiftDialog".
        dialog.show(activity.getSupportFragmentManager(), "GiftDialog");
        return dialog;
    }
}
