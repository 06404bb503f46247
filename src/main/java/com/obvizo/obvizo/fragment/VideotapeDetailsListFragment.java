/*
 * Shows recordings handed over through setData and never loads anything itself. Each row shows a
 * name and opens LiveVideoWebActivity with the row's url. The message for empty data is chosen in
 * two places, setData and setupViews, so the right one appears whichever runs first.
 */
package com.obvizo.obvizo.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveVideoWebActivity;
import com.obvizo.obvizo.base.BaseListFragment2;
import com.obvizo.obvizo.model.VideotapeData;
import com.obvizo.obvizo.util.DisplayUtil;

import java.util.List;

/**
 * 录像详情Fragment
 */

public class VideotapeDetailsListFragment extends BaseListFragment2 {
    List<VideotapeData> videotapes;

    /**
     * The list is stored in any case, but the status view and the adapter are updated only once
     * views exist; before that, setupViews applies the same empty-or-content choice.
     */
    public void setData(List<VideotapeData> data) {
        this.videotapes = data;

        if (statusView != null) {
            if (data == null || data.size() == 0) {
                statusView.showMessageWithIcon("暂无数据", null);
            } else {
                statusView.showContent();
            }
            notifyDataChanged();
        }
    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        int color = getResources().getColor(R.color.bg);
        setDivider(DisplayUtil.dp2px(getActivity(), 1.0F), color);

        if (videotapes == null || videotapes.size() == 0) {
            statusView.showMessageWithIcon("暂无数据", null);
        } else {
            statusView.showContent();
        }
    }

    /**
     * Left empty because all data comes in through setData.
     */
    @Override
    public void loadData() {

    }

    @Override
    public int getItemCount() {
        return videotapes == null ? 0 : videotapes.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_videotape_details_list, null);
        }
        VideotapeData videotape = videotapes.get(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(videotape.name == null ? "" : videotape.name);
        // The url is stored on the row, so a reused view opens the recording it shows now.
        convertView.setTag(videotape.url);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String video = (String) view.getTag();
                LiveVideoWebActivity.start(getActivity(), video);
            }
        });
        return convertView;
    }

}
