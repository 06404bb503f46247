/*
 * Serializable pair of live-room lists, one for followed rooms and one for recommended rooms.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:关注数据
 */
public class FollowData implements Serializable {

    public List<LiveInfo> follow;
    public List<LiveInfo> recommend;

}
