/*
 * Serializable recorded match as the list API returns it. VideotapeListFragment shows match_time,
 * the team names, logos, and scores, and passes id to the details screen.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:录制比赛数据实体类
 */
public class Videotape implements Serializable {

    public int id;
    public int hot;
    public int match_type;
    public String c_time;
    public int status;
    public String score;
    public String title;
    public String visiting_logo;
    public String home_logo;
    public String score_id;
    /**
     * Read by the list as a numeric text to which three zeros are appended before date formatting.
     */
    public String match_time;
    public String visiting_name;
    public String home_name;
    public String data_page;
    public String home_score;
    public String visit_score;
    public String area;
    public String gf;
    public String match_group;
    public String match_son;
}
