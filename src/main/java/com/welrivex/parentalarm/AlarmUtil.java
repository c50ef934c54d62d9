package com.welrivex.parentalarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmUtil {

    public static final String ALARM_ACTION = "com.welrivex.parentalarm.clock";
    public static final String TAG = "AlarmUtil";

    public static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm E");

    /**
     * Set least time alarm
     *      if repeating alarm
     *          - set time is before the arm time today -> the alarm is set nearest weekday today(java.util.Calendar.DAY_OF_WEEK of current day is within mask list)
     *          - set time is equal or after the alarm time today -> the alarm is set nearest weekday next week(java.util.Calendar.DAY_OF_WEEK of current day is within mask list)
     *      if non-repeating alarm
     *          - set time is before the arm time today -> the alarm is set today
     *          - set time is equal or after the alarm time today -> the alarm is set tomorrow
     *
     * @param hour hour of alarm time
     * @param minute minute of alarm time
     * @param weekDayMask weekday masks
     */
    public static void setLeastAlarm(Context context, String id, int hour, int minute, int[] weekDayMask){

        android.app.AlarmManager alarm = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        intent.putExtra("id", id);

        // ALARM_ACTION plus the request code id.hashCode() identify this PendingIntent, and extras
        // are ignored when matching. cancelAlarm must build the same action and code. Ids with
        // equal hashCode share one slot.
        PendingIntent sender = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long leastTime = getLeastTimeInMillis(hour, minute, weekDayMask);

        // Zero means no future time was found, and nothing is scheduled then.
        if ( leastTime > 0 ) {
            Log.i(TAG, "+++ Set Alarm: id:" + id + ", hashcode: " + id.hashCode() + ", time: " + sdf1.format(leastTime));
            // set schedules a single firing. Repeats are rescheduled from onAlarmTrigger.
            alarm.set(android.app.AlarmManager.RTC_WAKEUP, leastTime, sender);
        } else {
            Log.e(TAG, "+++ Set a alarm: ERROR");
        }
    }

    /**
     * weekDayMask must be non-null, and an empty array means a one-time alarm. Mask values 0–6
     * become Calendar.SUNDAY..SATURDAY through +1. Returns the earliest candidate strictly after
     * now, or 0 if there is none.
     */
    private static long getLeastTimeInMillis(int hour, int minute, int[] weekDayMask) {
        long smallMillis = 0;

        long currentMillis = System.currentTimeMillis();
        List<Long> timeList = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        int todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if ( weekDayMask.length > 0 ) {
            for (int i = 0; i < weekDayMask.length; i++) {
                // Each day yields this week's time plus the same time one week earlier and later,
                // so a future candidate always exists. Example: now Wednesday 10:00, alarm 07:30,
                // mask {1, 3}. Monday and Wednesday 07:30 of this week have passed, so the result
                // is next Monday 07:30.
                int calendarDayMask = weekDayMask[i] + 1;
                int diffDay = calendarDayMask - todayOfWeek;

                Calendar calendarInWeek = (Calendar)calendar.clone();
                calendarInWeek.add(Calendar.DAY_OF_WEEK, diffDay);
                long alarmTimeInWeek = calendarInWeek.getTimeInMillis();
                timeList.add(alarmTimeInWeek);
                timeList.add(alarmTimeInWeek - (long)7*24*60*60*1000);
                timeList.add(alarmTimeInWeek + (long)7*24*60*60*1000);
            }
        } else {
            // Today's and tomorrow's time; the earlier one that is still ahead wins.
            timeList.add(calendar.getTimeInMillis());

            calendar.add(Calendar.DAY_OF_YEAR, 1);
            timeList.add(calendar.getTimeInMillis());
        }

        Collections.sort(timeList, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return (int)(lhs - rhs);
            }
        });

        for (int i = 0; i < timeList.size() - 1; i++) {

            if ( i == 0 ) {
                if ( currentMillis < timeList.get(i) ) {
                    smallMillis = timeList.get(i);
                    break;
                }
            }

            // A candidate equal to now counts as past.
            if ( currentMillis >= timeList.get(i) && currentMillis < timeList.get(i+1) ) {
                smallMillis = timeList.get(i+1);
                break;
            }
        }

        Log.i(TAG, "current:" + sdf1.format(currentMillis));
        for (long time : timeList) {
            Calendar tmpCalendar = Calendar.getInstance();
            tmpCalendar.setTimeInMillis(time);
            Log.v(TAG, "list:" + sdf1.format(tmpCalendar.getTime()));
        }
        Log.i(TAG, "next:" + sdf1.format(smallMillis));

        return smallMillis;
    }

    /**
     * Cancelling needs a PendingIntent equal to the scheduled one, which means the same action and
     * request code.
     */
    public static void cancelAlarm(Context context, String id) {
        Intent intent = new Intent(ALARM_ACTION);
        intent.putExtra("id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        android.app.AlarmManager manager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);

        Log.i(TAG, "--- Cancel Alarm: id:" + id + ", hashcode:" + id.hashCode());
    }
}
