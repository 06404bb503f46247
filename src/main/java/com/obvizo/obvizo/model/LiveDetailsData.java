/*
 * Serializable live-details payload combining room info, a match list, and the current match.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 直播详情数据对象.
 */
public class LiveDetailsData implements Serializable{

    public LiveInfo info;
    public List<MatchInfo> math_order;
    public MatchInfo match_info;

    public LiveInfo room_info;
}
