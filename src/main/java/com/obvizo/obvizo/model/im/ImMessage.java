/*
 * Serializable data holder for one instant message, whose getRoomText turns it into display text
 * by picking a renderer from its type.
 */
package com.obvizo.obvizo.model.im;

import android.text.SpannableString;

import java.io.Serializable;

public class ImMessage implements Serializable,Cloneable {

    public String id;
    public String uuid;
    public String head_pic;
    public String nickname;
    public String img ;
    public String level_img;
    public long time;//时间
    public String message;
    public String title;
    public String room;
    public String team_name;
    public String team_logo;
    public String ticket;
    public String gift_id;
    public String gift_url;
    public String Count;
    public String num;
    public int fc;
    public String notice;
    public String push_type;
    public String content;
    public String type;
    public boolean anchor;//是否是主播

    /**
     * Cached renderer, built on the first getRoomText call. It stays null for unrecognised types,
     * so the factory is tried again on each call.
     */
    public ImMessageHandle mImMessageHandle;

    public SpannableString getRoomText() {
        if (mImMessageHandle == null) {
            mImMessageHandle = ImMessageHandle.createMessageHandle(this);
        }

        if (mImMessageHandle != null)
            return mImMessageHandle.getText();
        else
            return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the strings and the cached
        // handle, whose mImMessage still points at the source message.
        return super.clone();
    }
}
