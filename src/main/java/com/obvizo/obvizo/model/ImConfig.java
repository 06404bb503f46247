/*
 * Serializable chat configuration holding earlier messages and a notice text.
 */
package com.obvizo.obvizo.model;

import com.obvizo.obvizo.model.im.ImMessage;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: im配置信息.
 */
public class ImConfig implements Serializable{

    public List<ImMessage> history;
    public String notice;
}
