/*
 * Builds one row per LiveUser inside llAnchorList and moves that list to the point given by
 * setLocation. A row tap dismisses the dialog and passes that user to the listener. A background
 * tap only dismisses.
 */
package com.obvizo.obvizo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.LiveUser;

import java.util.List;

/**
 * A small list of the match's anchors placed at a point of the screen; a tap picks one.
 */
public class SelectAnchorDialog extends BaseDialogFragment {

    public interface OnSelectListener {
        void onSelect(LiveUser liveUser);
    }

    /**
     * Pixel offsets for setX and setY in the parent's coordinates; they stay 0,0 if setLocation is
     * never called.
     */
    int x;
    int y;
    /**
     * Must be set by setData before the view is built, because onCreateView iterates it directly.
     */
    List<LiveUser> users;
    OnSelectListener listener;

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setData(List<LiveUser> users) {
        this.users = users;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_anchor, container, false);
        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        LinearLayout list = view.findViewById(R.id.llAnchorList);
        // setX and setY adjust translation after layout, so the given point becomes the list's
        // top-left corner.
        list.setX(x);
        list.setY(y);
        for (final LiveUser user : users) {
            View item = inflater.inflate(R.layout.item_fragment_races_anchor, list, false);
            ((SimpleDraweeView) item.findViewById(R.id.ivHead)).setImageURI(user.head_pic);
            ((TextView) item.findViewById(R.id.tvAnchorName)).setText(user.nickname == null ? "" : user.nickname);
            // The status label shows only when a_status equals "0"; null or any other value hides
            // it.
            item.findViewById(R.id.tvAnchorStatus).setVisibility("0".equals(user.a_status) ? View.VISIBLE : View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before notifying, so the listener runs while the dialog is already
                    // closing.
                    dismissAllowingStateLoss();
                    if (listener != null)
                        listener.onSelect(user);
                }
            });
            list.addView(item);
        }
        return view;
    }
}
