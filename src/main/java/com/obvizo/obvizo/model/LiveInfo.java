/*
 * Plain data for one live room, with public fields that JSON fills by field name; being
 * Serializable, a whole record can travel in an Intent or Bundle.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:直播间信息. Also the watch-history record (LiveInfoDao), keyed by room_num.
 */
public class LiveInfo implements Serializable {

    public String room_num;
    public String title;
    public String nickname;
    public String head_pic;
    public String img;
    public String url;
    public String uuid;
    public String count;
    public int follow;
    public String ticket;
    public String live_type;
    public String match;
    /**
     * "0" while the room is live.
     */
    public String status;
    public String flv_hd;
    public String flv_sd;
    /**
     * When the room was last opened, in milliseconds; set by the watch history.
     */
    public long saveTime;

}
