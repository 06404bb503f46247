/*
 * Shows a live room's anchor and match list from data pushed in through setData and setFollowed.
 * Both setters and onCreateView call bind, which does nothing until both the view and roomInfo
 * exist. The data may therefore arrive before or after the view is built, and whichever comes last
 * fills everything in.
 */
package com.obvizo.obvizo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.model.MatchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A live room's anchor: avatar, name, followers, viewers and tickets, whether the user follows the room,
 * and the anchor's match order.
 */
public class LiveAnchorFragment extends Fragment {

    String roomNum;
    LiveInfo roomInfo;
    List<MatchInfo> matches;
    /**
     * Only changes the follow label text, but setFollowed still redraws the whole view.
     */
    boolean followed;
    View rootView;

    public void setData(String roomNum, LiveInfo roomInfo, List<MatchInfo> matches) {
        this.roomNum = roomNum;
        this.roomInfo = roomInfo;
        this.matches = matches;
        bind();
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
        bind();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_anchor, container, false);
        bind();
        return rootView;
    }

    void bind() {
        // If either is missing, nothing is drawn; the later of view creation and setData does the
        // drawing.
        if (rootView == null || roomInfo == null)
            return;
        ((SimpleDraweeView) rootView.findViewById(R.id.ivHead)).setImageURI(roomInfo.head_pic);
        ((TextView) rootView.findViewById(R.id.tvAnchorName)).setText(roomInfo.nickname == null ? "" : roomInfo.nickname);
        ((TextView) rootView.findViewById(R.id.tvFollowNum)).setText("粉丝 " + roomInfo.follow + "  观众 "
                + (roomInfo.count == null ? "0" : roomInfo.count) + "  球票 " + (roomInfo.ticket == null ? "0" : roomInfo.ticket));
        ((TextView) rootView.findViewById(R.id.tvFollowState)).setText(followed ? "已关注" : "未关注");
        List<String> lines = new ArrayList<>();
        if (matches != null) {
            // Each match becomes one line. Day and time are followed by spaces only when present,
            // then come the title and the two team names joined by " vs ". For example, day "Sat",
            // time null, title "Cup", home "A" and visiting "B" give "Sat Cup  A vs B".
            for (MatchInfo m : matches)
                lines.add((m.day == null ? "" : m.day + " ") + (m.time == null ? "" : m.time + "  ") + (m.title == null ? "" : m.title)
                        + "  " + (m.home_name == null ? "" : m.home_name) + " vs " + (m.visiting_name == null ? "" : m.visiting_name));
        }
        ((ListView) rootView.findViewById(R.id.lvMatch)).setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_dialog_base_list, lines));
    }
}
