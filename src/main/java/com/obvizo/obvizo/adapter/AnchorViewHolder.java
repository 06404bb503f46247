/*
 * Holds the avatar, status and name views of one anchor item, looked up once by id when the holder
 * is created so binding need not search the layout again.
 */
package com.obvizo.obvizo.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;

class AnchorViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView avatar;
    TextView statusText;
    TextView nameText;

    public AnchorViewHolder(@NonNull View itemView) {
        super(itemView);
        this.avatar = itemView.findViewById(R.id.ivHead);
        this.statusText = itemView.findViewById(R.id.tvAnchorStatus);
        this.nameText = itemView.findViewById(R.id.tvAnchorName);
    }
}
