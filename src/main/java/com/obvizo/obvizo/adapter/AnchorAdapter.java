/*
 * Shows up to three live users in a RecyclerView, each as an avatar with a status label. Callers
 * hand in the list with setUsers and the status switch with setStatusVisible. onCreateViewHolder
 * inflates an AnchorViewHolder, and onBindViewHolder fills it from the user at that position.
 */
package com.obvizo.obvizo.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.model.LiveUser;

import java.util.List;

public class AnchorAdapter extends RecyclerView.Adapter {
    /**
     * Null until setUsers is called; getItemCount then reports zero, so no bind reads it.
     */
    List<LiveUser> users;
    boolean statusVisible = true;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindUser((AnchorViewHolder)viewHolder,position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateItemHolder(parent,viewType);
    }

    /**
     * Only stores the flag; it takes effect the next time rows are bound.
     */
    public void setStatusVisible(boolean statusVisible){
        this.statusVisible = statusVisible;
    }

    public void setUsers(List<LiveUser> users){
        this.users = users;
    }


    @NonNull
    public AnchorViewHolder inflateItemHolder(@NonNull ViewGroup parent,  int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_races_anchor,null);
        return new AnchorViewHolder(view);
    }

    /**
     * Expects users to be non-null and index below getItemCount, which the count guarantees for
     * calls made by RecyclerView.
     */
    public void bindUser(@NonNull AnchorViewHolder viewHolder, int index){
        LiveUser user = users.get(index);
        viewHolder.avatar.setImageURI(user.head_pic);
        viewHolder.itemView.setTag(user);
        // The label shows only when a_status is the string "0". The next line then hides it anyway
        // if statusVisible is false, so a_status "0" with statusVisible false ends as GONE.
        viewHolder.statusText.setVisibility("0".equals(user.a_status)?View.VISIBLE:View.GONE);
        viewHolder.statusText.setVisibility(statusVisible?viewHolder.statusText.getVisibility():View.GONE);
    }

    @Override
    public int getItemCount() {
        if(users == null){
            return 0;
        }
        // show at most three anchors
        if(users.size() > 3){
            return  3;
        }
        return users.size();
    }
}
