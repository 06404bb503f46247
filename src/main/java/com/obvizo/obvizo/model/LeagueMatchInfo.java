/*
 * Serializable league record with parent id, sort key, name, logo URL, and its child teams.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:比赛联赛（欧冠杯等）
 */
public class LeagueMatchInfo implements Serializable {

    public String id;
    public String pid;
    public String sort;
    public String name;
    public String logo_url;

    public List<TeamInfo> _child;


}
