/*
 * Keeps the app's settings as strings in one private SharedPreferences file, reached through a
 * single shared instance. Alarm and template lists go through fastjson: they are written as a JSON
 * array and read back into typed lists. Every call reads or writes the preferences field that init
 * sets, so init with a Context must come first; any call before it throws NullPointerException.
 */
package com.welrivex.parentalarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;

import java.util.List;

/**
 * The app's stored settings: alarms and templates as JSON lists, and plain strings, in one
 * SharedPreferences file. init must run before any other call.
 */
public class GlobalPreference {

    private static final String PREF_NAME = "parent_alarm";
    private static final String KEY_ALARMS = "KEY_ALARMS";
    private static final String KEY_TEMPLATES = "KEY_TEMPLATES";

    /**
     * Created once when the class loads; getInstance always hands out this same object.
     */
    private static final GlobalPreference INSTANCE = new GlobalPreference();
    private SharedPreferences preferences;

    private GlobalPreference() {}
    public static GlobalPreference getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the whole stored list each time. apply writes to disk in the background, but reads
     * in this process see the new value at once.
     */
    public void setAlarmsInfo(List<AlarmInfo> alarms) {
        putString(KEY_ALARMS, JSON.toJSONString(alarms));
    }

    public List<AlarmInfo> getAlarmsInfo() {
        // When nothing is stored, the default "[]" parses to an empty list, so callers get an
        // empty list rather than null.
        return JSON.parseArray(getString(KEY_ALARMS, "[]"), AlarmInfo.class);
    }

    public void setTemplatesInfo(List<TemplateInfo> templates) {
        putString(KEY_TEMPLATES, JSON.toJSONString(templates));
    }

    public List<TemplateInfo> getTemplatesInfo() {
        return JSON.parseArray(getString(KEY_TEMPLATES, "[]"), TemplateInfo.class);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
