/*
 * Serializable match record: teams, logos, times, status as text and as an int, hotness, the
 * anchors covering it, and client-side flags.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:比赛信息 按照不同状态划分
 */
public class MatchInfo implements Serializable {

    public String id;
    public String match_type;
    public String day;
    public String title;
    public String time;
    public String home_name;
    public String visiting_name;
    public String status_ch;
    public String hot;

    public int status_int;
    /**
     * Marks a placeholder entry that stands for an empty group rather than a real match.
     */
    public boolean isNullData;//是否时空数据
    public List<LiveUser> list;
    /**
     * Booleans default to false, so a match counts as not booked unless this is set.
     */
    public boolean isAppointment;

    public String data_page;

    public String data_page_black;
    public String status;
    public String match_time;

    public String score_id;

    public String order;
    public String home_logo;
    public String visiting_logo;
}
