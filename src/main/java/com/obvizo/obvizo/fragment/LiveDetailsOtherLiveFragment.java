/*
 * Renders the other anchors of a room's match as rows in llAnchorList, one inflated row per
 * LiveUser with avatar, name and a status tag. Data can arrive through setData before or after the
 * view exists. Both setData and onCreateView call bind, and bind does nothing until the layout has
 * been found, so whichever of the two runs second draws the list.
 */
package com.obvizo.obvizo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.model.LiveUser;

import java.util.List;

/**
 * The other anchors of the room's match; a tap opens that room (in place: the live room is singleTop).
 */
public class LiveDetailsOtherLiveFragment extends Fragment {

    /**
     * Null until setData runs; bind treats null the same as an empty list and shows the 暂无其他主播
     * note.
     */
    List<LiveUser> users;
    LinearLayout listLayout;

    public void setData(List<LiveUser> users) {
        this.users = users;
        bind();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_other, container, false);
        listLayout = view.findViewById(R.id.llAnchorList);
        bind();
        return view;
    }

    void bind() {
        if (listLayout == null)
            return;
        // Cleared first so that a second setData or a later onCreateView replaces the rows instead
        // of appending to them.
        listLayout.removeAllViews();
        if (users == null || users.isEmpty()) {
            TextView empty = new TextView(getActivity());
            empty.setText("暂无其他主播");
            listLayout.addView(empty);
            return;
        }
        for (final LiveUser user : users) {
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_races_anchor, listLayout, false);
            ((SimpleDraweeView) item.findViewById(R.id.ivHead)).setImageURI(user.head_pic);
            ((TextView) item.findViewById(R.id.tvAnchorName)).setText(user.nickname == null ? "" : user.nickname);
            // The status tag shows only when a_status is exactly "0"; null or any other value
            // hides it.
            item.findViewById(R.id.tvAnchorStatus).setVisibility("0".equals(user.a_status) ? View.VISIBLE : View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveDetailsActivity.start(v.getContext(), user.room_num, null);
                }
            });
            listLayout.addView(item);
        }
    }
}
