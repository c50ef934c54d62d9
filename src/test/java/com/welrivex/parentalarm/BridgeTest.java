/*
 * Exercises MainActivity's bridge handlers the way the page calls them, reading each answer back
 * through AppHost.call. It covers storing, listing, editing and deleting alarms, and how the first
 * system alarm time is chosen for one-time, passed and weekly alarms. It also covers the page's
 * own storage string, and what survives a restart of the Application and the activity.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The page's jobs on alarms and its own storage, through MainActivity's bridge handlers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * An empty day list marks a one-time alarm.
     */
    private static final int[] ONCE = new int[0];
    private MainActivity main;

    @Before
    public void openPage() throws Exception {
        main = openMain();
    }

    @Test
    public void setAlarmStoresAndListsItAndSetsTodaysSystemAlarm() throws Exception {
        Calendar ahead = minutesFromNow(120);

        assertEquals("success", call(main, "setAlarmFromWeb", alarm("a1", ahead, ONCE, true, 2)));

        JSONArray alarms = JSON.parseArray(call(main, "getAlarmFromWeb", ""));
        assertEquals(1, alarms.size());
        assertEquals("a1", alarms.getJSONObject(0).getString("id"));
        assertEquals(2, alarms.getJSONObject(0).getIntValue("templateId"));
        assertScheduledAt("a1", ahead);
    }

    @Test
    public void oneTimeAlarmWhoseTimeHasPassedIsSetForTomorrow() throws Exception {
        // Two hours ago today. A one-time alarm can't ring in the past, so the test expects it at
        // the same time tomorrow.
        Calendar passed = minutesFromNow(-120);

        call(main, "setAlarmFromWeb", alarm("a1", passed, ONCE, true, 0));

        passed.add(Calendar.DAY_OF_YEAR, 1);
        assertScheduledAt("a1", passed);
    }

    @Test
    public void weeklyAlarmIsSetForItsNearestChosenDay() throws Exception {
        Calendar at = minutesFromNow(-120);

        // The chosen days are today+5 and today+2, and today's time passed two hours ago. The
        // nearest chosen day is therefore two days ahead, whatever the order of the list.
        call(main, "setAlarmFromWeb", alarm("w", at, new int[]{weekDay(at, 5), weekDay(at, 2)}, true, 0));

        at.add(Calendar.DAY_OF_YEAR, 2);
        assertScheduledAt("w", at);
    }

    @Test
    public void disabledAlarmIsStoredWithoutSystemAlarmAndEditKeepsOneEntry() throws Exception {
        Calendar at = minutesFromNow(30);
        call(main, "setAlarmFromWeb", alarm("a1", at, ONCE, true, 0));

        // Same id with isEnable false: the stored entry is replaced rather than added, and its
        // system alarm is cancelled.
        call(main, "setAlarmFromWeb", alarm("a1", minutesFromNow(90), ONCE, false, 0));

        JSONArray alarms = JSON.parseArray(call(main, "getAlarmFromWeb", ""));
        assertEquals(1, alarms.size());
        assertEquals(false, alarms.getJSONObject(0).getBooleanValue("isEnable"));
        assertTrue(scheduled("a1").isEmpty());
    }

    @Test
    public void deleteRemovesAlarmAndCancelsItsSystemAlarmAndIgnoresUnknownIds() throws Exception {
        Calendar at = minutesFromNow(30);
        call(main, "setAlarmFromWeb", alarm("a1", at, ONCE, true, 0));
        call(main, "setAlarmFromWeb", alarm("a2", at, ONCE, true, 0));

        assertEquals("success", call(main, "deleteAlarmFromWeb", "{\"id\":\"a1\"}"));
        // Deleting an id that isn't stored changes nothing and breaks nothing.
        call(main, "deleteAlarmFromWeb", "{\"id\":\"unknown\"}");

        JSONArray alarms = JSON.parseArray(call(main, "getAlarmFromWeb", ""));
        assertEquals(1, alarms.size());
        assertEquals("a2", alarms.getJSONObject(0).getString("id"));
        assertTrue(scheduled("a1").isEmpty());
        assertScheduledAt("a2", at);
    }

    @Test
    public void alarmsAndPageStorageSurviveARestart() throws Exception {
        String settings = "{\"weekDays\":[1,3],\"templateId\":2}";
        assertEquals("success", call(main, "setStorageFromWeb", settings));
        call(main, "setAlarmFromWeb", alarm("a1", minutesFromNow(30), new int[]{1}, true, 2));

        // onCreate followed by a fresh activity plays a new process, so only what was written to
        // preferences carries over.
        app().onCreate();
        main = openMain();

        assertEquals(settings, call(main, "getStorageFromWeb", ""));
        assertEquals("a1", JSON.parseArray(call(main, "getAlarmFromWeb", "")).getJSONObject(0).getString("id"));
    }

    @Test
    public void messageWithoutHandlerNameIsAnsweredByDefaultHandler() throws Exception {
        // putOpt leaves out a null handlerName, so the message arrives without one and goes to the
        // default handler.
        assertEquals("success", call(main, null, "hello"));
    }
}
