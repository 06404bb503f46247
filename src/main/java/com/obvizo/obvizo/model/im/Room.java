/*
 * Plain holder pairing a room id string with a count string; it has no behaviour.
 */
package com.obvizo.obvizo.model.im;

public class Room {

    public String RoomId;
    public String Count;
}
