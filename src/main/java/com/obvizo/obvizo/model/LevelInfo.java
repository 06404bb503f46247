/*
 * Serializable user-level record: level number, name, experience value, a max value, and three
 * image URLs.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:等级信息
 */
public class LevelInfo implements Serializable {

    public int level;
    public String level_name;
    public int level_exp;
    public int max;
    public String img_1;
    public String img_2;
    public String img_3;
}
