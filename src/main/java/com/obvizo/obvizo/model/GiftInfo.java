/*
 * Serializable gift record with id, name, the integer fields ticken and type, and full-size and
 * thumbnail image URLs.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述: 礼物信息.
 */
public class GiftInfo implements Serializable {

    public String id;
    public String name;
    public int ticken;
    public int type;
    public String img;
    public String thumbnail;

}
