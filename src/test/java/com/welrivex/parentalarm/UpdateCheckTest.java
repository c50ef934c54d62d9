/*
 * Checks the update check that MainActivity runs at start. The backend URL goes into
 * GlobalPreference before the activity is built, and the test then looks for a dialog, a toast or
 * a queued download. UpdateServer answers with a chosen latest version and APK URL. A newer
 * version brings a dialog whose positive button queues the APK in DownloadManager. The same
 * version brings nothing. A server error without a body brings no dialog, and an unreachable port
 * brings a toast.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** MainActivity asks the update backend (the stand-in in stubs/) at each start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The APK is never fetched; the test only compares this string with the URI of the queued
     * download.
     */
    private static final String APK = "http://127.0.0.1:9/ParentAlarm.apk";
    private HttpServer server;

    private void startAgainst(String latest) throws Exception {
        // Port 0 lets UpdateServer pick a free port, which startAgainst then reads from the
        // server's address.
        startAgainst(UpdateServer.start(0, latest, APK));
    }

    private void startAgainst(HttpServer backend) throws Exception {
        server = backend;
        // Must be stored before setup, because the activity reads this URL for the check it runs
        // while starting.
        GlobalPreference.getInstance().putString("KEY_UPDATE_BASE_URL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/backend/App/");
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void olderVersionGetsDialogWhoseButtonQueuesTheApkDownload() throws Exception {
        startAgainst("1.2");
        // The answer comes back off the main thread, so the loop idles until the dialog appears.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新版本1.2", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before DownloadManager is queried.
        shadowOf(dialog.getContext().getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        assertEquals(APK, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    /** No sign shows when the answer has come: gives the check time to end. */
    private static void waitForAnswer() throws InterruptedException {
        // A hundred rounds of a 10 ms sleep plus idling: about one second for the answer to arrive
        // and be handled.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(app().getMainLooper()).idle();
        }
    }

    @Test
    public void latestVersionGetsNoDialog() throws Exception {
        startAgainst("1.0");
        waitForAnswer();

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorWithoutBodyGetsNoDialogAndNoCrash() throws Exception {
        startAgainst(serve(exchange -> {
            // With length -1, the JDK HttpServer sends the 500 with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }));
        waitForAnswer();

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServerGetsToast() throws Exception {
        // openMain sends the update check to a port where nothing listens.
        openMain();

        // openMain has already waited for a toast, so the latest toast here is the failed check's
        // message.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
