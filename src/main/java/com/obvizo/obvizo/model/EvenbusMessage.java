/*
 * Event-bus payload: an action string identifying the event plus an arbitrary object, both set
 * once in the constructor.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述:eventbus发送数据的实体
 */
public class EvenbusMessage implements Serializable {

    public String action;

    public Object object;

    public EvenbusMessage(String action, Object object) {
        this.action = action;
        this.object = object;
    }
}
