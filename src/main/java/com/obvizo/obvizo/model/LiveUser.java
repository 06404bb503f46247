/*
 * Anchor user: every UserInfo field plus an anchor status and a room number.
 */
package com.obvizo.obvizo.model;

/**
 * 描述:主播用户信息
 */
public class LiveUser extends UserInfo{

    public String a_status;
    public String room_num;


}
