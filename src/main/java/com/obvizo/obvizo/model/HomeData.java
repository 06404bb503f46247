/*
 * Serializable home-screen payload: banner entries plus live rooms grouped by category.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:首页数据
 */
public class HomeData implements Serializable{

    public List<Banner> banner;
    public Lives anchor;


    /**
     * A non-static inner class, so every instance is tied to an enclosing HomeData.
     */
    public class Lives implements Serializable{

        public List<LiveInfo> hot;
        public List<LiveInfo> football;
        public List<LiveInfo> basketball;
        public List<LiveInfo> other;

    }



}
