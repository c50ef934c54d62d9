/*
 * One alarm as exchanged with the web page, filled by fastjson.
 */
package com.welrivex.parentalarm.model;

public class AlarmInfo {
    public String id;
    public int hour;
    public int minute;
    public int[] weekDays;
    public boolean isEnable;
    /**
     * Matches a TemplateInfo id.
     */
    public int templateId;
}
