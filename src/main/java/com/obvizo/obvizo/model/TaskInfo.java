/*
 * Serializable task record with class name, image, sort key, name, id, type, the ticken value, and
 * status.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述: 任务信息
 */

public class TaskInfo implements Serializable {

    public String class_name;
    public String img;
    public String sort;
    public String name;
    public int id;
    public int type;
    public int ticken;
    public int status;


}
