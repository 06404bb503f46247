/*
 * Lists recorded matches with date, kick-off time, league, teams, scores and logos, and opens
 * VideotapeDetailsActivity for the tapped one. A date header shows on the first row and wherever a
 * row's day differs from the row above. Rows of one day therefore group under one header only if
 * the list keeps them adjacent.
 */
package com.obvizo.obvizo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.VideotapeDetailsActivity;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.util.DateUtil;

import java.util.List;

public class VideotapeAdapter extends BaseAdapter {
    Context context;
    List<Videotape> videotapes;

    public VideotapeAdapter(Context context, List<Videotape> videotapes){
        this.context = context;
        this.videotapes = videotapes;
    }


    @Override
    public int getCount() {
        if(null == videotapes){
            return 0;
        }
        return videotapes.size();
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
            // No holder is kept, so every bind looks up all nine views again.
            view = LayoutInflater.from(context).inflate(R.layout.item_fragment_videotape,null);
        }
        TextView tvDate = view.findViewById(R.id.tvDate);
        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvLeague = view.findViewById(R.id.tvLeague);
        TextView tvHomeTeam = view.findViewById(R.id.tvHomeTeam);
        TextView tvVisitingTeam = view.findViewById(R.id.tvVisitingTeam);
        TextView tvHomeScore = view.findViewById(R.id.tvHomeScore);
        TextView tvVisitingScore = view.findViewById(R.id.tvVisitingScore);
        SimpleDraweeView ivHomeLogo = view.findViewById(R.id.ivHomeLogo);
        SimpleDraweeView ivVisitingLogo = view.findViewById(R.id.ivVisitingLogo);

        Videotape videotape = videotapes.get(position);
        view.setTag(videotape);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Videotape videotape = (Videotape) view.getTag();
                // Uses the context given to the constructor rather than the clicked view's, and
                // passes the id as a string.
                VideotapeDetailsActivity.launch(context,"" + videotape.id,videotape);
            }
        });

        // Reset first, because a recycled view may still show the header from its previous
        // position.
        tvDate.setVisibility(View.GONE);
        Videotape prevTape = null;
        if(position != 0){
            prevTape = videotapes.get(position-1);
        }
        if(prevTape == null){
            tvDate.setVisibility(View.VISIBLE);
        }else {
            // Appending "000" to match_time multiplies it by 1000 as text; for example, 1500000000
            // becomes "1500000000000". The same form feeds the date and time lines below.
            long curDate = DateUtil.getDay(videotape.match_time+"000");
            long prevDate = DateUtil.getDay(prevTape.match_time+"000");
            // Only a change of day shows the header; two matches hours apart on the same day share
            // the header of the first.
            if(curDate != prevDate){
                tvDate.setVisibility(View.VISIBLE);
            }
        }

        tvLeague.setText(videotape.title == null?"":videotape.title);
        tvDate.setText(DateUtil.format(videotape.match_time+"000"));
        tvTime.setText(DateUtil.format(videotape.match_time+"000","HH:mm"));
        tvHomeTeam.setText(videotape.home_name == null?"":videotape.home_name);
        tvVisitingTeam.setText(videotape.visiting_name == null?"":videotape.visiting_name);
        tvHomeScore.setText(videotape.home_score == null?"":videotape.home_score);
        tvVisitingScore.setText(videotape.visit_score == null?"":videotape.visit_score);
        ivHomeLogo.setImageURI(videotape.home_logo);
        ivVisitingLogo.setImageURI(videotape.visiting_logo);

        return view;
    }
}
