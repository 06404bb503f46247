/*
 * Serializable record for one video item, holding its id, title, time text, source, category id,
 * URL, name, image, and a list of tag strings.
 */
package com.obvizo.obvizo.inteface;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:视频数据
 */
public class VideoDataInfo implements Serializable {

    public int id;
    public String title;
    public String ctime;
    public String source;
    public int cateid;
    public String url;
    public String name;
    public String img;

    public List<String> tags;

}
