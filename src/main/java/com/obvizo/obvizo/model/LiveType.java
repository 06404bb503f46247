/*
 * Category of live rooms for display, with a name, two drawable ids, an attached view, and the
 * rooms in that category.
 */
package com.obvizo.obvizo.model;

import android.view.View;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 直播类别信息
 */
public class LiveType implements Serializable {

    public String name;
    public int icon;
    public int englishImage;

    /**
     * Holds a View, which Java serialization cannot write, so serializing a LiveType fails while
     * this field is set.
     */
    public View GridView;

    public List<LiveInfo> listLiveInfo;


    public LiveType() {


    }

    /**
     * englishImage comes before icon in the argument list; both are ints, so swapping them still
     * compiles.
     */
    public LiveType(String name, int englishImage, int icon, List<LiveInfo> listLiveInfo) {

        this.name = name;
        this.icon = icon;

        this.englishImage = englishImage;


        this.listLiveInfo =listLiveInfo;

    }


}
