/*
 * Serializable label, such as one league, carrying its id, name, type, file name, and show flag,
 * plus an arbitrary tag object.
 */
package com.obvizo.obvizo.model;

import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * 描述:标签(如某联赛.)
 */
public class Label implements Serializable {

    public String id;
    public String name;
    public String type;
    public String file_name;
    public String show;

    public Object tag;

    /**
     * Marked transient, so the attached fragment is dropped when a Label is serialized and comes
     * back null.
     */
    public transient Fragment fragment;

    public Label() {


    }

    /**
     * Leaves id and the other fields null; only the name is set.
     */
    public Label(String name) {

        this.name = name;

    }

    public Label(String name, String type) {

        this.name = name;
        this.type = type;

    }
}
