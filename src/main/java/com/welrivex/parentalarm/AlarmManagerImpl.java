/*
 * Keeps the in-memory lists of alarms and templates, writes each change back to GlobalPreference,
 * and schedules or cancels system alarms through AlarmUtil. init loads both lists from storage,
 * re-arms each stored alarm and queues downloads of template audio and images, so it must run
 * before the getters return stored data. Template audio is saved in the application storage folder
 * under the hash code of its URL, and playTemplateAudio, AlarmReceiver and ClockTriggerActivity
 * all rebuild that same path, so the naming rule must change in all of them together. The single
 * instance is created lazily through a holder class.
 */
package com.welrivex.parentalarm;

import android.media.MediaPlayer;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrivex.parentalarm.events.SingleTriggerEvent;
import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AlarmManagerImpl implements AlarmManager {

    private static final String TAG = "AlarmManager";

    /**
     * Replaced as a whole by init; getAlarms hands out this list itself, so callers see and can
     * change the live list.
     */
    private List<AlarmInfo> alarmsList = new ArrayList<>();
    private List<TemplateInfo> templatesList = new ArrayList<>();

    private AlarmManagerImpl() {}
    public static AlarmManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The JVM initializes LazyHolder only on the first getInstance call, and class initialization
     * runs once even across threads.
     */
    private static class LazyHolder {
        private static final AlarmManagerImpl INSTANCE = new AlarmManagerImpl();
    }

    @Override
    public void init() {
        templatesList = GlobalPreference.getInstance().getTemplatesInfo();
        alarmsList = GlobalPreference.getInstance().getAlarmsInfo();

        // Arms every loaded alarm whatever its isEnable flag; AlarmReceiver cancels a disabled
        // alarm when it fires.
        resetAlarmWhenReboot();
        downloadTemplates();
    }

    @Override
    public List<AlarmInfo> getAlarms() {
        return alarmsList;
    }

    @Override
    public List<TemplateInfo> getTemplates() {
        return templatesList;
    }

    @Override
    public AlarmInfo getAlarm(String id) {
        for (AlarmInfo aInfo : alarmsList) {
            // Returns the first alarm whose id equals the given one, or null when none matches;
            // stored ids must be non-null or this throws.
            if ( aInfo.id.equals(id) ) {
                return aInfo;
            }
        }

        return null;
    }

    @Override
    public TemplateInfo getTemplate(int id) {
        for ( TemplateInfo tInfo : templatesList ) {
            if ( tInfo.id == id ) {
                return tInfo;
            }
        }
        return null;
    }

    @Override
    public void modifyAlarm(AlarmInfo info) {

        // An edit is done as delete then add: any alarm with the same id is cancelled and removed,
        // so the edited alarm moves to the end of the list, and an alarm with a new id is simply
        // appended.
        delAlarm(info.id);

        alarmsList.add(info);
        GlobalPreference.getInstance().setAlarmsInfo(alarmsList);

        // A disabled alarm stays unscheduled, since delAlarm has already cancelled any earlier
        // system alarm for this id.
        if ( info.isEnable ) {
            AlarmUtil.setLeastAlarm(AlarmApplication.getContext(), info.id, info.hour, info.minute, info.weekDays);
        }
    }

    @Override
    public void delAlarm(String alarmId) {
        // Stops at the first match, so removing by index inside the loop is safe and only one
        // entry per call goes; with no match nothing is cancelled or saved.
        for (int i = 0; i < alarmsList.size(); i++) {
            AlarmInfo oldAlarm = alarmsList.get(i);
            if ( oldAlarm.id.equals(alarmId) ) {

                AlarmUtil.cancelAlarm(AlarmApplication.getContext(), oldAlarm.id);

                alarmsList.remove(i);
                GlobalPreference.getInstance().setAlarmsInfo(alarmsList);

                break;
            }
        }
    }

    @Override
    public void resetAlarmWhenReboot() {
        Log.v(TAG, "resetAlarmWhenReboot ");
        for (int i = 0; i < alarmsList.size(); i++) {
            AlarmInfo alarmInfo = alarmsList.get(i);
            AlarmUtil.setLeastAlarm(AlarmApplication.getContext(),
                    alarmInfo.id, alarmInfo.hour, alarmInfo.minute, alarmInfo.weekDays);
        }
    }

    @Override
    public void onAlarmTrigger(String alarmId) {
        AlarmInfo alarmInfo = getAlarm(alarmId);
        if ( alarmInfo != null ) {
            Log.i(TAG, "onAlarmTrigger owner of id:" + alarmId);
            // No repeat days marks a one-time alarm: it is switched off and saved instead of
            // rescheduled, and a SingleTriggerEvent goes to the default EventBus for any
            // subscriber.
            if ( alarmInfo.weekDays == null || alarmInfo.weekDays.length == 0 ) {
                // one-time alarm
                alarmInfo.isEnable = false;
                GlobalPreference.getInstance().setAlarmsInfo(alarmsList);
                
                EventBus.getDefault().post(new SingleTriggerEvent());
            } else {
                // A repeating alarm must re-arm itself here, because setLeastAlarm schedules only
                // the next single occurrence.
                AlarmUtil.setLeastAlarm(AlarmApplication.getContext(),
                        alarmInfo.id, alarmInfo.hour, alarmInfo.minute, alarmInfo.weekDays);
            }
        } else {
            Log.e(TAG, "onAlarmTrigger no owner of id:" + alarmId);
        }
    }

    @Override
    public void setTemplates(List<TemplateInfo> templates) {
        // The given list is kept as is, saved, and downloads are queued again for all its
        // templates.
        templatesList = templates;
        GlobalPreference.getInstance().setTemplatesInfo(templates);
        downloadTemplates();
    }

    private MediaPlayer mediaPlayer;

    @Override
    public void playTemplateAudio(int templateId) {
        try {
            TemplateInfo templateInfo = getTemplate(templateId);
            if ( templateInfo != null && (templateInfo.audio != null) && (!templateInfo.audio.isEmpty()) ) {
                // The URL's hash code becomes the file name; for example a hash of -12345 gives
                // the file named -12345 in the storage folder.
                String audioKey = String.valueOf(templateInfo.audio.hashCode());
                String audioPath = AlarmApplication.getInstance().getStorageDir() + File.separator + audioKey;

                File file = new File(audioPath);
                // Nothing plays until the download has finished; any playback error is printed and
                // swallowed.
                if (file.exists()) {

                    // The earlier preview is stopped and released first, so only one preview
                    // player is alive at a time.
                    if ( mediaPlayer != null ) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each template with audio, a queued download to the hashed path is created; the image is
     * preloaded into Glide's disk cache for each template, with or without audio, so the alarm
     * screen can load it later.
     */
    private void downloadTemplates() {
        List<BaseDownloadTask> taskList = new ArrayList<>();
        for (TemplateInfo template : templatesList) {
            if ( template.audio != null ) {
                String audioKey = String.valueOf(template.audio.hashCode());
                String audioPath = AlarmApplication.getInstance().getStorageDir() + File.separator + audioKey;
                FileDownloader.getImpl().create(template.audio)
                        .setPath(audioPath)
                         .setCallbackProgressIgnored()
                        .setListener(downloadListener).asInQueueTask().enqueue();
            }

            Glide.with(AlarmApplication.getContext())
                    .load(template.img)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                           .preload();
        }

        // Tasks queued with asInQueueTask wait until start is called with the same listener; true
        // runs them one after another.
        FileDownloader.getImpl().start(downloadListener, true);
    }

    private void addToDownloadTask(List<BaseDownloadTask> taskList, String url) {
        String audioKey = String.valueOf(url.hashCode());
        String audioPath = AlarmApplication.getInstance().getStorageDir() + File.separator + audioKey;

        File file = new File(audioPath);
        if (file.exists() == false) {
            taskList.add(FileDownloader.getImpl().create(url).setPath(audioPath));
        }
    }

    /**
     * download listener
     */
    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        // Every callback only logs, so a failed download leaves no file and the play paths either
        // skip the sound or fall back.
        @Override
        protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

            Log.v(TAG, "downloadlistener pending: url:" + task.getUrl());
        }

        @Override
        protected void connected(final BaseDownloadTask task, final String etag, final boolean isContinue, final int soFarBytes, final int totalBytes) {

        }

        @Override
        protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

        }

        @Override
        protected void blockComplete(final BaseDownloadTask task) {
            Log.v(TAG, "downloadlistener blockComplete: url:" + task.getUrl());
        }

        @Override
        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
            Log.v(TAG, "downloadlistener Retry: url:" + task.getUrl());
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            Log.v(TAG, "downloadlistener Completed: url:" + task.getUrl() + ", target:" + task.getTargetFilePath());
        }

        @Override
        protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

        }

        @Override
        protected void error(final BaseDownloadTask task, final Throwable e) {
            Log.e(TAG, "downloadlistener Error: url:" + task.getUrl());
        }

        @Override
        protected void warn(final BaseDownloadTask task) {
            Log.w(TAG, "downloadlistener Warn: url:" + task.getUrl());
        }
    };

}
