/*
 * Serializable recording entry with URL, type, match id, name, sort key, and the integer lid.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:录像信息
 */
public class VideotapeData implements Serializable {

    public String url;
    public String type_two;
    public int match_id;
    public String name;
    public String sort;
    public int lid;

}
