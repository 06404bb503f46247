/*
 * Serializable score pair for one match; every field starts as "0", so an unset score displays as
 * 0 to 0.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:比分实体类
 */
public class MatchScore implements Serializable{

    public String id = "0";//这里存储比赛ID
    public String visit_score = "0";
    public String home_score = "0";

}
