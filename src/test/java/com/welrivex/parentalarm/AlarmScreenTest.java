/*
 * Drives ClockTriggerActivity with Robolectric's MediaPlayer, Vibrator and Glide handling. For one
 * alarm it checks the time, date, picture, vibration pattern and looping template sound. It then
 * checks that a new intent switches the screen to another alarm, and that the screen falls back to
 * the bundled default.mp3 when there is no template or its file can't be read. Closing must lead
 * back to MainActivity. Shadow players are collected in the order they are created, so
 * players.get(n) is the n-th sound the screen started. A second test calls the public helpers that
 * wake and unlock the device and copy an asset folder.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {

    /**
     * Today at the given hour and minute. Seconds are left as they are, because only the hour and
     * minute reach the alarm JSON.
     */
    private static Calendar at(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at;
    }

    /** default.mp3 as the player sees it through the transform that the test sets. */
    private static DataSource sound() throws IOException {
        // The asset is opened only for its start offset. The descriptor transform set in the first
        // test turns that offset into the same "asset@offset" string the player records, so the
        // two data sources compare equal.
        try (AssetFileDescriptor sound = app().getAssets().openFd("default.mp3")) {
            return DataSource.toDataSource("asset@" + sound.getStartOffset());
        }
    }

    @Test
    public void alarmScreenShowsAlarmVibratesLoopsSoundAndClosesToMainScreen() throws Exception {
        resetGlide();
        HttpServer server = serveTemplates();
        MainActivity main = openMain();
        call(main, "setTemplateFromWeb", "[" + template(server, 1) + "]");
        downloadInService(audioFile(server, 1));
        call(main, "setAlarmFromWeb", alarm("a1", at(7, 5), new int[0], true, 1));
        call(main, "setAlarmFromWeb", alarm("a2", at(21, 40), new int[]{1}, true, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every source a known duration, so the shadow player can prepare and start any data
        // source it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Asset sounds reach the player as file descriptors. This names each one by its offset, so
        // sound() can build a matching source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

        ActivityController<ClockTriggerActivity> screen = Robolectric.buildActivity(ClockTriggerActivity.class,
                new Intent(app(), ClockTriggerActivity.class).putExtra("id", "a1")).setup();

        ClockTriggerActivity activity = screen.get();
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.clockText)).getText().toString());
        assertEquals(new SimpleDateFormat("MM/dd E").format(System.currentTimeMillis()),
                ((TextView) activity.findViewById(R.id.dateText)).getText().toString());
        // Glide loads the template picture off the main thread, so the loop keeps idling until the
        // image view has a drawable.
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.clockImage)).getDrawable() != null);
        assertArrayEquals(new long[]{100, 100, 300, 600},
                shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // players.get(0) is the first sound started: the template audio for a1, which was
        // downloaded above.
        ShadowMediaPlayer first = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(audioFile(server, 1).getPath()), first.getDataSource());
        assertTrue(players.get(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());

        // A second alarm reaches the open screen; it has no template, so the default sound plays.
        screen.newIntent(new Intent(app(), ClockTriggerActivity.class).putExtra("id", "a2"));

        assertEquals("21:40", ((TextView) activity.findViewById(R.id.clockText)).getText().toString());
        // The first player must be released (END) before the next alarm's sound starts.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(sound(), shadowOf(players.get(1)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

        // The template's file is there but can't be read: the default sound plays instead.
        ShadowMediaPlayer.addException(first.getDataSource(), new IOException("unreadable"));
        screen.newIntent(new Intent(app(), ClockTriggerActivity.class).putExtra("id", "a1"));
        assertEquals(sound(), shadowOf(players.get(2)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());

        activity.findViewById(R.id.rl_close).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the activity must release the player that is still sounding.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        server.stop(0);
    }

    @Test
    public void publicHelpersWakeAndUnlockAndCopyAnAssetFolder() throws Exception {
        // After this call the keyguard lock is disabled, and the wake lock tagged "bright" is no
        // longer held.
        AlarmReceiver.wakeUpAndUnlock(app());

        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("probe"))).isEnabled());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("bright", ((ShadowPowerManager.ShadowWakeLock) Shadow.extract(wakeLock)).getTag());
        assertFalse(wakeLock.isHeld());

        File target = new File(app().getFilesDir(), "copy/images");
        // copyFilesFromAssets runs on an activity instance. The loop below expects every file
        // under the images asset folder to arrive with identical bytes and nothing extra.
        openMain().copyFilesFromAssets(app(), "images", target.getPath());

        String[] names = app().getAssets().list("images");
        assertTrue(names.length > 0);
        assertEquals(names.length, target.list().length);
        for (String name : names) {
            assertArrayEquals(app().getAssets().open("images/" + name).readAllBytes(),
                    Files.readAllBytes(new File(target, name).toPath()));
        }
    }
}
