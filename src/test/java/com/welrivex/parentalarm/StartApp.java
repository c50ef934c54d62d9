package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does (the Application from the manifest, then the launcher activity)
 * and prints what the main screen shows. Not a test: run it with -Dtest=StartApp, and
 * -Dbackend=URL to point the update check at another backend.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("application: " + app().getClass().getName());
        String backend = System.getProperty("backend");
        if (backend != null) {
            GlobalPreference.getInstance().putString("KEY_UPDATE_BASE_URL", backend);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page: " + shadowOf((BridgeWebView) main.findViewById(R.id.bridgeWeb)).getLastLoadedUrl());
        System.out.println("alarms: " + call(main, "getAlarmFromWeb", ""));
        System.out.println("templates: " + call(main, "getTemplateFromWeb", ""));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("update check: " + (dialog != null
                ? ((TextView) dialog.findViewById(R.id.alertTitle)).getText() : ShadowToast.getTextOfLatestToast()));
    }
}
