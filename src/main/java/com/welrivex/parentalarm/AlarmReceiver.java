/*
 * Receives the broadcast that AlarmUtil schedules, finds the alarm by its id extra and, when it is
 * enabled, lets AlarmManagerImpl disable or re-arm it, opens ClockTriggerActivity and posts a
 * high-priority notification. The notification uses the template's downloaded audio as its sound
 * when that file exists. An unknown or disabled alarm is cancelled instead.
 */
package com.welrivex.parentalarm;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /**
     * Opens ClockTriggerActivity and posts a notification for an enabled alarm,
     * otherwise cancels the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String alarmId = intent.getStringExtra("id");
        Log.i("AlarmReceiver", "onReceive: id:" + alarmId + ", " + intent.getAction());
        AlarmInfo alarmInfo = AlarmManagerImpl.getInstance().getAlarm(alarmId);
        if ( alarmInfo != null && alarmInfo.isEnable ) {
            // Called before the screen opens: a one-time alarm is switched off and saved, and a
            // repeating one is scheduled for its next day.
            AlarmManagerImpl.getInstance().onAlarmTrigger(alarmId);

            Intent clockIntent = new Intent(context, ClockTriggerActivity.class);
            clockIntent.putExtra("id", alarmId);
            // NEW_TASK is required to start an activity from a receiver's context, which is not an
            // activity.
            clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(clockIntent);

            NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText("闹钟到了~")
                    .setContentIntent(getDefaultIntent(80))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(false)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.mipmap.ic_launcher);

            TemplateInfo templateInfo = AlarmManagerImpl.getInstance().getTemplate(alarmInfo.templateId);

            // Uses the same hashed file path as AlarmManagerImpl, so the sound is set only once
            // the download has finished.
            if ( templateInfo != null && (templateInfo.audio != null) && (!templateInfo.audio.isEmpty()) ) {
                String audioKey = String.valueOf(templateInfo.audio.hashCode());
                String audioPath = AlarmApplication.getInstance().getStorageDir() + File.separator + audioKey;

                File file = new File(audioPath);
                if (file.exists()) {

                    // The Uri holds only the file path, with no scheme.
                    Uri customSoundUri = new Uri.Builder().path(audioPath).build();
                    mBuilder.setSound(customSoundUri);
                }
            }

            // The alarm id's hash code is the notification id, so posting again for the same alarm
            // replaces its earlier notification.
            notificationManager.notify(alarmId.hashCode(), mBuilder.build());

        } else {
            // The system alarm is cancelled using the same id hash as its request code that
            // setLeastAlarm used to schedule it.
            AlarmUtil.cancelAlarm(context, alarmId);
        }
    }

    public PendingIntent getDefaultIntent(int flags){
        Intent resultIntent = new Intent(AlarmApplication.getContext(), ClockTriggerActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 1 is fixed, so every alarm's notification shares this one PendingIntent,
        // with flags given by the caller.
        return PendingIntent.getActivity(AlarmApplication.getContext(), 1, resultIntent, flags);
    }

    /**
     * Disables the keyguard, then acquires a wake lock flagged to turn the screen on and releases
     * it right away.
     */
    public static void wakeUpAndUnlock(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");

        kl.disableKeyguard(); //解锁

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

        wl.acquire();  //点亮屏幕

        wl.release();  //任务结束后释放
    }

}
