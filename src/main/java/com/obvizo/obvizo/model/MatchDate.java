/*
 * Serializable group of matches under one date text and weekday.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:比赛信息  按照日期划分
 */
public class MatchDate implements Serializable {

    public String datetime;
    public String week;
    public List<MatchInfo> data;

}
