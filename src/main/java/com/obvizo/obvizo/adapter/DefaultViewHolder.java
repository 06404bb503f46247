/*
 * Generic holder that finds child views by id on first request and caches them, and carries its
 * own tag, separate from the item view's tag.
 */
package com.obvizo.obvizo.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class DefaultViewHolder extends RecyclerView.ViewHolder {
    Object tag;

    /**
     * Cache keyed by view id. An id that is not found stores null, so later calls search the
     * layout again.
     */
    Map<Integer,View> views = new HashMap<>();

    public void setTag(Object tag){
        this.tag = tag;
    }
    public Object getTag(){
        return tag;
    }

    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * cls only fixes T for the caller. The cast is unchecked, so a wrong type fails where the
     * result is used, not here.
     */
    public <T> T findView(int id,Class<T> cls){
        View view = views.get(id);
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id,view);
        }

        return (T)view;
    }

    public <T> T findView(int id){
        View view = views.get(id);
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id,view);
        }

        return (T)view;
    }
}
