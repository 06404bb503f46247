/*
 * Serializable gift-ranking row whose fields start non-null, with "0" for the numeric ones.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:送礼排行信息
 */
public class RankingItem implements Serializable {

    public String nickname = "";
    public String total = "0";
    public String head_pic = "0";
    public String ticket = "0";

}
