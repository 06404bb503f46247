/*
 * Serializable details payload: the recordings for one match plus the match itself.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 描述:录像详细信息实体类
 */
public class VideotapeDetailsInfo implements Serializable{

    public  List<VideotapeData> tape;
    public Videotape match;

}
