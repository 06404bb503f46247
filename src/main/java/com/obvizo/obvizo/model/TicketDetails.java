/*
 * Serializable ticket-change entry with title, ticket count, budget, and two time texts.
 */
package com.obvizo.obvizo.model;

import java.io.Serializable;

/**
 * 描述: 球票明细.
 */
public class TicketDetails implements Serializable {

    public String title;
    public int ticket_num;
    public int budget;
    public String time;
    public String c_time;

}
