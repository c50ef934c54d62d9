/*
 * A full-screen alarm screen that shows the alarm time, today's date and the template image,
 * vibrates once and loops an alarm sound. AlarmReceiver starts it with the alarm id extra, and an
 * intent sent to a running instance reruns the same setup through onNewIntent. Closing it, or any
 * other destroy, stops the sound and brings up MainActivity.
 */
package com.welrivex.parentalarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;

import java.io.File;
import java.text.SimpleDateFormat;

public class ClockTriggerActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    private String TAG = "ClockTriggerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_clock_alarm);
        getSupportActionBar().hide();

        //show over the lock screen and turn the screen on
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification AlarmReceiver posted, and any other notification this app still
        // shows.
        notificationManager.cancelAll();

        findViewById(R.id.rl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which stops the sound and opens MainActivity.
                finish();
            }
        });

        updateAlarmUI(getIntent());
    }

    private void updateAlarmUI(Intent intent) {
        String alarmId = intent.getStringExtra("id");
        // An unknown id leaves the screen blank with no vibration and no sound.
        AlarmInfo alarmInfo = AlarmManagerImpl.getInstance().getAlarm(alarmId);
        if ( alarmInfo != null ) {
            ((TextView)findViewById(R.id.clockText)).setText(String.format("%02d:%02d", alarmInfo.hour, alarmInfo.minute));
            SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd E");
            ((TextView)findViewById(R.id.dateText)).setText(sdf1.format(System.currentTimeMillis()));

            TemplateInfo templateInfo = AlarmManagerImpl.getInstance().getTemplate(alarmInfo.templateId);
            if ( templateInfo != null ) {
                Log.d(TAG, "load image:" + templateInfo.img);
                // The image is first fetched into a plain target; only on success is it loaded
                // again into the ImageView, served from the disk cache, so a failed load leaves
                // the view unchanged.
                Glide.with(this).load(templateInfo.img).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        Log.d(TAG, "load image success");
                        Glide.with(ClockTriggerActivity.this).load(templateInfo.img).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView)findViewById(R.id.clockImage));
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);

                        Log.d(TAG, "load image fail");
                    }
                });
            }

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Waits 100 ms, vibrates 100 ms, waits 300 ms, vibrates 600 ms; repeat index -1 plays
            // the pattern once.
            long[] pattern = {100, 100, 300, 600};   // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, -1);

            try {
                // When onNewIntent reruns this setup, the earlier player is released first so two
                // sounds never overlap.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                String audioPath = "";
                mediaPlayer = new MediaPlayer();

                boolean isTemplateExist = false;
                if ((templateInfo != null) && (templateInfo.audio != null) && (!templateInfo.audio.isEmpty())) {
                    String audioKey = String.valueOf(templateInfo.audio.hashCode());
                    audioPath = AlarmApplication.getInstance().getStorageDir() + File.separator + audioKey;

                    // Uses the same hashed path as AlarmManagerImpl's downloads, so the file
                    // exists only after its download has finished.
                    isTemplateExist = new File(audioPath).exists();
                }

                // Falls back to the bundled default.mp3 when the template audio is missing, not
                // yet downloaded, or can't be read or played.
                if ( isTemplateExist ) {
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // reset puts the player back to idle so a new data source can be set for
                        // the fallback.
                        mediaPlayer.reset();
                        isTemplateExist = false;
                    }
                }
                if ( !isTemplateExist ) {
                    // openFd works only on assets stored uncompressed in the package, otherwise it
                    // throws and no sound plays.
                    AssetFileDescriptor fileDescriptor = this.getApplicationContext().getAssets().openFd("default.mp3");
                    mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fileDescriptor.close();
                    mediaPlayer.prepare();
                }

                // Keeps playing until onDestroy stops and releases the player.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } catch (Exception e) {
                // Any failure here leaves the screen and the vibration without sound.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent()" + this);

        updateAlarmUI(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart()" + this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()" + this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()" + this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop()" + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()" + this);

        //stop audio
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // SINGLE_TOP reuses a MainActivity already on top of the task instead of stacking a new
        // one.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(mainIntent);
    }
}
