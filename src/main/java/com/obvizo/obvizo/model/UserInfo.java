/*
 * Serializable profile of an ordinary user: identity, personal details, activity counters, level
 * data, ticket balance, and follow count. LiveUser extends it.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:普通用户信息
 */
public class UserInfo implements Serializable{

    public String uuid;
    public String nickname;
    public String head_pic;
    public String sex;
    public String say;
    public String birthday;
    public long last_time;
    public boolean anchor;
    public int total_time;
    public int register_time;
    public String phone;
    public int continuity_day;
    public int qiandao;
    public String im_id;
    public LevelInfo level_data;
    public int ticket;
    public int see_time;
    public int exp;
    public String status;
    public int order;
    public int room;
    public int follow;

}
