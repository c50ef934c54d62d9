package com.welrivex.parentalarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the page's side of the bridge and the parts of Android that Robolectric leaves to a test. */
final class AppHost {

    static final byte[] AUDIO = "ID3 template audio".getBytes();
    static final String CLOSED_BACKEND = "http://127.0.0.1:9/";

    private AppHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, with the update check sent to a closed port and its failure seen;
        the permission request that it started is put aside. */
    static MainActivity openMain() throws Exception {
        GlobalPreference.getInstance().putString("KEY_UPDATE_BASE_URL", CLOSED_BACKEND);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** Sends a message through the bridge's page entry as parent.html does; returns the answer. */
    static String call(MainActivity main, String handler, String data) throws Exception {
        BridgeWebView web = (BridgeWebView) main.findViewById(R.id.bridgeWeb);
        web.send(new JSONObject().putOpt("handlerName", handler).put("data", data)
                .put("callbackId", "page_1").toString());
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject((String) new JSONTokener(
                js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue());
        assertEquals("page_1", answer.getString("responseId"));
        return answer.optString("responseData", null);
    }

    static String alarm(String id, Calendar at, int[] weekDays, boolean enable, int templateId) {
        return String.format("{\"id\":\"%s\",\"hour\":%d,\"minute\":%d,\"weekDays\":%s,\"isEnable\":%b,\"templateId\":%d}",
                id, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), Arrays.toString(weekDays), enable, templateId);
    }

    /** Now plus the given minutes, on the minute. */
    static Calendar minutesFromNow(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    /** The day mask value (0 = Sunday) of the given time plus some days. */
    static int weekDay(Calendar at, int plusDays) {
        Calendar day = (Calendar) at.clone();
        day.add(Calendar.DAY_OF_YEAR, plusDays);
        return day.get(Calendar.DAY_OF_WEEK) - 1;
    }

    static ShadowAlarmManager alarmService() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The system alarms set for an alarm id. */
    static List<ShadowAlarmManager.ScheduledAlarm> scheduled(String id) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmService().getScheduledAlarms()) {
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Asserts one system alarm for the id, set at the given time (the app keeps now's millis). */
    static void assertScheduledAt(String id, Calendar at) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled(id);
        assertEquals(1, alarms.size());
        assertEquals(at.getTimeInMillis() / 1000, alarms.get(0).getTriggerAtMs() / 1000);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Serves the template files: any path ending in .png gets a PNG image, others AUDIO. */
    static HttpServer serveTemplates() throws Exception {
        final byte[] image = java.nio.file.Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher.png").toPath());
        return serve(exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? image : AUDIO;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Serves every path on a free port of 127.0.0.1 with the handler. */
    static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String template(HttpServer server, int id) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id;
        return String.format("{\"id\":%d,\"name\":\"模板%d\",\"audio\":\"%s.mp3\",\"img\":\"%s.png\"}", id, id, base, base);
    }

    /** Where the app keeps a template's downloaded audio. */
    static File audioFile(HttpServer server, int id) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + ".mp3";
        return new File(AlarmApplication.getInstance().getStorageDir(), String.valueOf(url.hashCode()));
    }

    /** Android's part: runs FileDownloader's service, then waits for the files and the callbacks. */
    static void downloadInService(File... files) throws InterruptedException {
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        idleUntil(() -> Arrays.stream(files).allMatch(File::exists));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Glide keeps its first Application and disk cache in static state; each test starts anew. */
    static void resetGlide() throws Exception {
        clearStatic(Glide.class, "glide", null);
        clearStatic(DiskLruCacheWrapper.class, "wrapper", null);
        clearStatic(RequestManagerRetriever.class, "applicationManager", RequestManagerRetriever.get());
    }

    private static void clearStatic(Class<?> owner, String field, Object instance) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(instance, null);
    }
}
