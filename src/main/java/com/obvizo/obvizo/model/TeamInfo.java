/*
 * Serializable team record; pid starts as an empty string rather than null.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:球队信息
 */
public class TeamInfo implements Serializable {

    public String id;
    public String pid = "";
    public String sort;
    public String name;
    public String resImage;
    public String logo_url;

    public TeamInfo() {

    }

    /**
     * Sets only id, resImage, and name; sort and logo_url stay null.
     */
    public TeamInfo(String id, String resImage, String name) {
        this.id = id;
        this.resImage = resImage;
        this.name = name;
    }


}
