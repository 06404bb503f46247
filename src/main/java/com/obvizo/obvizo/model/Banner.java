/*
 * Serializable banner entry holding pictures, room number, nickname, title, status, and FLV and
 * M3U8 stream URLs in two qualities each.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

public class Banner implements Serializable {

    public String pic;
    public String room_num;
    public String nickname;
    public String title;
    public String img;
    public String status;
    public String flv_sd;
    public String flv_hd;
    public String m3u8_sd;
    public String m3u8_hd;

}
