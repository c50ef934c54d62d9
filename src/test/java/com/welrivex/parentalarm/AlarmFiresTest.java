/*
 * Checks what happens when a scheduled alarm goes off. Each test first stores an alarm through the
 * page bridge. It then hands the system alarm that was set for that alarm to Robolectric's alarm
 * service to fire. Last, it inspects the stored list, the system alarms left, the started
 * activity, the bridge's last JavaScript and the posted notification. The main screen is opened
 * before each test.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Calendar;

/** The system alarm service fires an alarm's broadcast into AlarmReceiver, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiresTest {

    private MainActivity main;
    private ShadowNotificationManager notifications;

    @Before
    public void openPage() throws Exception {
        main = openMain();
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fires the first system alarm set for the id, then runs the main looper so the broadcast
     * reaches its receiver and the work it posts completes. It throws IndexOutOfBoundsException if
     * no system alarm was set for the id.
     */
    private void fire(String id) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(id).get(0);
        alarmService().fireAlarm(alarm);
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void oneTimeAlarmSwitchesOffTellsThePageOpensAlarmScreenAndNotifies() throws Exception {
        // Empty weekDays make this a one-time alarm. Sixty minutes ahead keeps it in the future,
        // so it is first set for that time.
        call(main, "setAlarmFromWeb", alarm("a1", minutesFromNow(60), new int[0], true, 0));

        fire("a1");

        assertEquals(false, GlobalPreference.getInstance().getAlarmsInfo().get(0).isEnable);
        assertTrue(scheduled("a1").isEmpty());
        String js = shadowOf((BridgeWebView) main.findViewById(R.id.bridgeWeb)).getLastEvaluatedJavascript();
        // The alarm reaches the page as a bridge message. Its JSON is escaped inside the evaluated
        // JavaScript, which is why the handler name is matched with backslash-quoted quotes.
        assertTrue(js, js.contains("\\\"handlerName\\\":\\\"onJSBridgeAlarmTriggered\\\""));
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(ClockTriggerActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("a1", screen.getStringExtra("id"));
        // The notification is looked up by the hashCode of the alarm id. No template with id 0 was
        // set, so the test expects DEFAULT_ALL and no sound of the notification's own.
        Notification notification = notifications.getNotification("a1".hashCode());
        assertEquals("宝贝闹钟", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
        assertNull(notification.sound);
    }

    @Test
    public void weeklyAlarmIsSetAgainForNextWeekWithTheTemplateSoundWhenDownloaded() throws Exception {
        resetGlide();
        HttpServer server = serveTemplates();
        call(main, "setTemplateFromWeb", "[" + template(server, 4) + "]");
        File audio = audioFile(server, 4);
        // The template audio must be on disk before the alarm fires, so that the notification's
        // sound can point at the downloaded file.
        downloadInService(audio);
        Calendar passed = minutesFromNow(-120);
        // The alarm's time was two hours ago, and its only day is today's weekday (weekDay plus 0
        // days). So after it fires, the next system alarm must be the same time seven days later.
        call(main, "setAlarmFromWeb", alarm("w", passed, new int[]{weekDay(passed, 0)}, true, 4));

        fire("w");

        passed.add(Calendar.DAY_OF_YEAR, 7);
        assertScheduledAt("w", passed);
        assertEquals("w", shadowOf(app()).getNextStartedActivity().getStringExtra("id"));
        assertEquals(audio.getPath(), notifications.getNotification("w".hashCode()).sound.getPath());
        server.stop(0);
    }

    @Test
    public void disabledOrUnknownAlarmIsCancelledAndNothingElseHappens() throws Exception {
        call(main, "setAlarmFromWeb", alarm("off", minutesFromNow(60), new int[0], false, 0));
        // Running onCreate again sets system alarms for stored alarms, including this disabled
        // one, which gives the test a system alarm to fire.
        app().onCreate();
        assertEquals(1, scheduled("off").size());

        fire("off");
        // A broadcast for an id that is not stored must be ignored as well: no screen, no
        // notification.
        app().sendBroadcast(new Intent(AlarmUtil.ALARM_ACTION).putExtra("id", "unknown"));
        shadowOf(main.getMainLooper()).idle();

        assertTrue(scheduled("off").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, notifications.size());
    }
}
