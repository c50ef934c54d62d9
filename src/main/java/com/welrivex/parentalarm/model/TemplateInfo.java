/*
 * One template that the page sends as a JSON array; fastjson fills it.
 */
package com.welrivex.parentalarm.model;

public class TemplateInfo {
    public int id;
    public String name;
    public String audio;
    public String img;
}
