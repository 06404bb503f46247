/*
 * Fills a two-column list of live streams. Each row gets a cover image sized to half the screen
 * width, the streamer's avatar, name, title, viewer count and a sport label, and a click opens
 * LiveDetailsActivity for that stream. Rows are reused when the list passes back a view, and only
 * a newly inflated view gets its image size set.
 */
package com.obvizo.obvizo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.util.DisplayUtil;

import java.util.List;

public class LiveInfoAdapter extends BaseAdapter {
    List<LiveInfo> items;

    public LiveInfoAdapter(List<LiveInfo> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        if(null == items){
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(null == view){
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_live, null);
            SimpleDraweeView image = view.findViewById(R.id.ivImage);
            // two columns with three margins, 16:9 image
            int width = (int) (DisplayUtil.getScreenWidth((Activity) viewGroup.getContext()) - 3 * viewGroup.getContext().getResources().getDimension(R.dimen.global_margin)) / 2;
            image.setLayoutParams(new RelativeLayout.LayoutParams(width, width/16*9));
        }

        LiveInfo item = items.get(position);

        // The label is live_type alone, match alone, or both joined by a dash; for example,
        // "Football" and "Cup" give "Football-Cup".
        String sportsType = (item.live_type == null ? "" : item.live_type)+"";
        if("".equals(sportsType)){
            sportsType+=(item.match == null?"":item.match);
        }else {
            sportsType += item.match == null?"":"-"+item.match;
        }
        ((SimpleDraweeView) view.findViewById(R.id.ivHead)).setImageURI(item.head_pic);
        ((TextView) view.findViewById(R.id.tvSportsType)).setText(sportsType);
        ((TextView) view.findViewById(R.id.tvAnchor)).setText(item.nickname == null ? "" : item.nickname);
        ((TextView) view.findViewById(R.id.tvLiveName)).setText(item.title == null ? "" : item.title);
        ((TextView) view.findViewById(R.id.tvPeopleNum)).setText(item.count == null ? "0" : item.count);
        ((SimpleDraweeView) view.findViewById(R.id.ivImage)).setImageURI(item.img);
        view.setTag(item);
        // The listener reads the item back from the tag, so a recycled row opens the item it shows
        // now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveInfo liveInfo = (LiveInfo)view.getTag();
                LiveDetailsActivity.start(view.getContext(),liveInfo.room_num,liveInfo);
            }
        });
        return view;
    }

}
