/*
 * Checks the page's template handlers against a local HTTP server. Setting templates must download
 * each audio file through FileDownloader's service and preload each image into Glide's disk cache.
 * Listing returns the templates in the order they were set. A template's sound plays only when the
 * template is stored and its file exists. Before each test Glide is reset and a fresh server is
 * started; the server is stopped after the test.
 */
package com.welrivex.parentalarm;

import static com.welrivex.parentalarm.AppHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The page's jobs on sound and picture templates. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    private HttpServer server;
    private MainActivity main;
    /**
     * Each MediaPlayer created goes into this list through the shadow create listener, so a test
     * can count the sounds started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void openPage() throws Exception {
        resetGlide();
        server = serveTemplates();
        main = openMain();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void setTemplates() throws Exception {
        assertEquals("success", call(main, "setTemplateFromWeb", "[" + template(server, 1) + "," + template(server, 2) + "]"));
        // Downloads run only once the test starts the download service. The call returns once both
        // audio files exist.
        downloadInService(audioFile(server, 1), audioFile(server, 2));
    }

    @Test
    public void setTemplatesDownloadsAudioAndPreloadsImages() throws Exception {
        setTemplates();

        assertArrayEquals(AUDIO, Files.readAllBytes(audioFile(server, 1).toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(audioFile(server, 2).toPath()));
        File cache = Glide.getPhotoCacheDir(app());
        // Waits for Glide to write the preloaded template images to its disk cache directory.
        idleUntil(() -> cache.list() != null && cache.list().length >= 3);
    }

    @Test
    public void getTemplatesListsTheStoredOnes() throws Exception {
        setTemplates();

        JSONArray templates = JSON.parseArray(call(main, "getTemplateFromWeb", ""));
        assertEquals(2, templates.size());
        assertEquals("模板2", templates.getJSONObject(1).getString("name"));
    }

    @Test
    public void playTemplateAudioPlaysTheDownloadedFileOnly() throws Exception {
        setTemplates();

        // Id 9 was never stored, and below, id 2's file is deleted, so neither call may create a
        // player.
        call(main, "playTemplateAudioFromWeb", "{\"templateId\":9}");
        assertTrue(players.isEmpty());
        audioFile(server, 2).delete();
        call(main, "playTemplateAudioFromWeb", "{\"templateId\":2}");
        assertTrue(players.isEmpty());

        assertEquals("success", call(main, "playTemplateAudioFromWeb", "{\"templateId\":1}"));

        assertEquals(1, players.size());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(audioFile(server, 1).getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
