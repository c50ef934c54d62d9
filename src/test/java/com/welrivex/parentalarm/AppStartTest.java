/*
 * Covers what happens when the process starts on stored data and when the main screen opens. The
 * first test writes alarms and templates straight into GlobalPreference and runs the Application's
 * onCreate again. It expects system alarms for both stored alarms, the template audio downloaded
 * through FileDownloader, and AlarmReceiver enabled. The second test checks the loaded page, the
 * storage permission request and an empty alarm list.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.sun.net.httpserver.HttpServer;
import com.welrivex.parentalarm.model.AlarmInfo;
import com.welrivex.parentalarm.model.TemplateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSchedulesStoredAlarmsQueuesDownloadsAndEnablesReceiver() throws Exception {
        HttpServer server = serveTemplates();
        Calendar at = minutesFromNow(60);
        GlobalPreference.getInstance().setAlarmsInfo(JSON.parseArray("[" + alarm("on", at, new int[0], true, 1)
                + "," + alarm("off", at, new int[0], false, 1) + "]", AlarmInfo.class));
        GlobalPreference.getInstance().setTemplatesInfo(JSON.parseArray("[" + template(server, 1) + "]", TemplateInfo.class));
        // Storing through GlobalPreference sets no system alarm by itself; only the onCreate below
        // does.
        assertEquals(0, alarmService().getScheduledAlarms().size());

        // The process starts again on what was stored.
        resetGlide();
        // Glide's static state is cleared before onCreate runs a second time in the same process.
        app().onCreate();

        assertScheduledAt("on", at);
        // A disabled alarm still gets a system alarm at start; AlarmFiresTest shows that the
        // receiver drops it when it fires.
        assertScheduledAt("off", at);
        File audio = audioFile(server, 1);
        downloadInService(audio);
        assertArrayEquals(AUDIO, Files.readAllBytes(audio.toPath()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), AlarmReceiver.class)));
        server.stop(0);
    }

    @Test
    public void mainScreenLoadsPageAndAsksStoragePermission() throws Exception {
        MainActivity main = openMain();

        BridgeWebView web = (BridgeWebView) main.findViewById(R.id.bridgeWeb);
        assertEquals("file:///android_asset/parent.html", shadowOf(web).getLastLoadedUrl());
        // The storage permission is expected second in the requested array, index 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals("[]", call(main, "getAlarmFromWeb", ""));
    }
}
