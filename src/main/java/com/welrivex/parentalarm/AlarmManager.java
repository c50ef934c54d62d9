package com.welrivex.parentalarm;

import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;

import java.util.List;

/**
 * Alarms are keyed by string id and templates by int id. Lookups return null when no entry
 * matches.
 */
public interface AlarmManager {

    void init();

    List<AlarmInfo> getAlarms();
    AlarmInfo getAlarm(String id);

    /**
     *
     * @param info for new or edit
     */
    void modifyAlarm(AlarmInfo info);
    /**
     * Does nothing when no alarm has the id.
     */
    void delAlarm(String alarmId);

    /**
     * Reset alarms when reboot
     */
    void resetAlarmWhenReboot();

    /**
     * Callback when alarm time touched
     * @param alarmId alarm id
     */
    void onAlarmTrigger(String alarmId);

    List<TemplateInfo> getTemplates();
    TemplateInfo getTemplate(int templateId);
    void setTemplates(List<TemplateInfo> templates);


    void playTemplateAudio(int templateId);
}
