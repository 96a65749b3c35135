/*
 * Robolectric tests that drive the real screen, AudioCacheService and FileDownloader through a
 * Host helper. A local HttpServer on a free port records each request's path and Accept header in
 * hits. A receiver on the local broadcast manager logs each AudioCache and FileDownloader
 * broadcast into events, with the package and broadcast parts cut off. At each download progress
 * it also records the download notification and whether the cache service had already left the
 * foreground. Each test launches the screen on a saved playlist of the four NAMES, picks menu
 * commands by row, and then checks events, hits, cache state and the files on disk.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads to the audio cache, their cancel and delete, and the cache files, against an HTTP
 * server on 127.0.0.1 that serves the rows of the list: an audio file, a web page, a missing file
 * and an audio file that stalls halfway until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name; the receiver strips it, so an event reads like
     * FileDownloader.PROGRESS.
     */
    private static final String P = "com.telrovia.CantoCanarioBelga.pajaro.";
    private static final String[] NAMES = {"song.mp3", "page.mp3", "gone.mp3", "slow.mp3"};
    /**
     * Command ids handed to host.choose and host.pick together with a row.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;
    private static final CacheItem.CacheState DOWNLOADED = CacheItem.CacheState.DOWNLOADED;

    /**
     * setUp fills it with i * 7 cast to a byte, so a shifted or truncated copy does not match in
     * assertArrayEquals.
     */
    private final byte[] song = new byte[40000];
    /**
     * The server's pool threads write this list, hence the copy-on-write list; events is filled by
     * the broadcast receiver.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * slowStarted opens once the server has sent half of slow.mp3. slowGo holds back the rest
     * until a test or tearDown counts it down, and the server waits for it at most ten seconds.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowGo = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private Notification progress;
    private boolean stoppedAtProgress;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before anything reads its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back into base. The cached pool
        // lets slow.mp3 block one thread while other requests are still served.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Both AudioCache and FileDownloader actions are listened to, and the filter also carries
        // the default category.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR", "DOWNLOADED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, P + AudioCache.broadcast.SAVED is logged as AudioCache.SAVED.
                events.add(intent.getAction().substring(P.length()).replace(".broadcast", ""));
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Captured at each progress broadcast, so a test can check that the service
                    // was still in the foreground while it downloaded.
                    stoppedAtProgress = shadowOf(host.cacheService).isForegroundStopped();
                    progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow response that is still waiting, so that server.stop(0) does not leave a
        // handler thread blocked.
        slowGo.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFromTheMenuCachesTheFileWithItsProgressAndFetchesItOnce() throws Exception {
        launch();
        host.choose(0, DOWNLOAD);

        // The order matters: the file finishes downloading before the cache reports DOWNLOADING,
        // then DOWNLOADED and SAVED.
        assertEquals(List.of("FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADING",
                "AudioCache.DOWNLOADED", "AudioCache.SAVED"), events);
        assertEquals(List.of("/song.mp3 audio/*"), hits);
        CacheItem item = host.cacheService.getCacheItem(url(0));
        assertTrue(item.pinned);
        assertEquals(DOWNLOADED, item.state);
        assertEquals(host.cacheService.getCacheDirectory(), file(0).getParent());
        assertArrayEquals(song, Files.readAllBytes(file(0).toPath()));
        // The maximum and the current progress both equal the 40000 bytes, so the last
        // notification shows a finished download; its text is the cached file's name.
        assertEquals(song.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(song.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file(0).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        // Already in the cache: not fetched again.
        host.start(cacheIntent("DOWNLOAD", "FROM_URI", url(0)));
        host.settle();
        assertEquals("AudioCache.ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertEquals(1, hits.size());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records every source the shadow MediaPlayer receives and reports a track of
        // Host.TRACK_MILLIS, so the test can check that playback opened the cached file path
        // rather than the URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        });
        launch();
        host.choose(0, DOWNLOAD_AND_PLAY);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(url(0), host.audioService.getCurrentItem().url);
        assertEquals(List.of(DataSource.toDataSource(file(0).getPath())), sources);
    }

    @Test
    public void aWebPageAndAMissingFileEndInError() throws Exception {
        launch();
        host.choose(1, DOWNLOAD);
        host.choose(2, DOWNLOAD);

        // Row 1 is page.mp3, served as HTML, and row 2 is gone.mp3, which answers 404; neither row
        // leaves a file behind.
        for (int row = 1; row <= 2; row++) {
            assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getCacheItem(url(row)).state);
            assertFalse(file(row).exists());
        }
        assertEquals(2, events.stream().filter("AudioCache.ERROR"::equals).count());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndAQueuedOneAndLetsTheNextOneFinish() throws Exception {
        launch();
        // pick only queues the started service intent. The test collects each intent and feeds it
        // to a single FileDownloader by hand.
        host.pick(3, DOWNLOAD);
        Intent slow = host.shadowApp.getNextStartedService();
        host.pick(0, DOWNLOAD);
        Intent next = host.shadowApp.getNextStartedService();
        host.pick(1, DOWNLOAD);
        // The downloader is built with the slow intent but started by hand below, so each start id
        // is known: 1 to 3 for downloads and 4 to 6 for cancels.
        IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, slow).create();
        FileDownloader downloader = controller.get();
        // As on a device: the one FileDownloader gets each start and works on them in turn.
        downloader.onStartCommand(slow, 0, 1);
        downloader.onStartCommand(next, 0, 2);
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 3);
        // Waits until half of slow.mp3 has been sent, so that the download is running before any
        // cancel arrives.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // A cancel from before the download started leaves it running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", url(3)).putExtra(P + "extra.TIMESTAMP", 1L), 0, 4);
        // Delivers pending broadcasts, so that the check can see any CANCELLED.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("FileDownloader.CANCELLED"));
        // This cancel comes from the menu for the slow download that is running.
        host.pick(3, CANCEL);
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 5);
        // The third waits its turn when it is cancelled.
        host.pick(1, CANCEL);
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 6);
        // Lets slow.mp3 finish sending. The downloader is expected to drop it, then fetch song.mp3
        // and skip page.mp3.
        slowGo.countDown();
        // Polls for up to five seconds for stopSelf with the last start id, which shows that every
        // queued start was handled.
        for (int i = 0; i < 500 && shadowOf(downloader).getStopSelfId() != 6; i++) {
            Thread.sleep(10);
        }
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getCacheItem(url(3)).state);
        assertFalse(file(3).exists());
        assertEquals(DOWNLOADED, host.cacheService.getCacheItem(url(0)).state);
        assertArrayEquals(song, Files.readAllBytes(file(0).toPath()));
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getCacheItem(url(1)).state);
        assertFalse(hits.contains("/page.mp3 audio/*"));
        // Progress was broadcast while the cache service was still in the foreground.
        assertFalse(stoppedAtProgress);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void deleteFromTheMenuRemovesTheFile() throws Exception {
        launch();
        host.choose(0, DOWNLOAD);
        File file = file(0);
        host.choose(0, DELETE);

        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(url(0)));
        assertEquals("AudioCache.DELETED", events.get(events.size() - 1));
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheEntriesBack() throws Exception {
        launch();
        host.choose(0, DOWNLOAD);
        host.start(cacheIntent("SAVE_CACHE", "FILENAME", "copy.dat"));
        host.settle();
        host.start(cacheIntent("LOAD_CACHE", "FILENAME", "copy.dat"));
        host.settle();

        AudioCacheMap loaded = AudioCacheService.getCache("copy.dat");
        // LOAD_CACHE reads a separate map from copy.dat rather than reusing the live one, yet that
        // map holds the same entry and path.
        assertNotSame(host.cacheService.cache, loaded);
        assertTrue(loaded.isCached(url(0)));
        assertEquals(file(0).getPath(), loaded.getItemPath(url(0)));
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeletedOnce() throws Exception {
        // The screen's older cache file is merged on the first launch and then deleted.
        File old = host.app.getFileStreamPath("Audio163506_cache.dat");
        writeCache(old, "http://old/a.mp3");
        launch();
        assertTrue(host.cacheService.isCached("http://old/a.mp3"));
        assertFalse(old.exists());

        writeCache(old, "http://old/b.mp3");
        // Restarting the screen does not merge again, so the newly written old file stays and its
        // entry is not added.
        host.screen.stop();
        host.screen.start();
        host.settle();
        assertTrue(old.exists());
        assertFalse(host.cacheService.isCached("http://old/b.mp3"));
    }

    @Test
    public void aDownloadStartedUnderAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        host.pick(0, DOWNLOAD);
        // Switches the live cache while song.mp3 is still pending; the finished download must be
        // recorded in audio_cache.dat, not in other.dat.
        host.cacheService.switchCache("other.dat", false);
        host.settle();

        assertFalse(host.cacheService.isCached(url(0)));
        // Reads the saved file directly, because the live map is now other.dat.
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            AudioCacheMap saved = AudioCacheMap.read(in);
            assertTrue(saved.isCached(url(0)));
            assertEquals(DOWNLOADED, saved.getState(url(0)));
            assertArrayEquals(song, Files.readAllBytes(new File(saved.getItemPath(url(0))).toPath()));
        }
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void nothingIsFetchedOffline() throws Exception {
        launch();
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service refuses to download.
        shadowOf(network).setActiveNetworkInfo(null);
        host.choose(0, DOWNLOAD);

        // downloadFile returns false, nothing stays pending, and no request reaches the server.
        assertFalse(host.cacheService.downloadFile(url(0), false, true, null));
        assertFalse(host.cacheService.isPendingDownload(url(0)));
        assertEquals(List.of(), hits);
    }

    @Test
    public void fileDownloaderReportsAMissingUrlKeepsAPresentFileAndNamesOneInAFolderByItsUrl() throws Exception {
        File present = new File(host.app.getCacheDir(), "present.mp3");
        Files.write(present.toPath(), new byte[] {1, 2});
        // The first start has TO_PATH but no FROM_URI and must give ERROR. The second, with
        // OVERWRITE false, keeps the existing two bytes and reports DOWNLOADED without any
        // request.
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(P + "extra.TO_PATH", present.getPath());
        host.app.startService(intent);
        host.app.startService(new Intent(intent).putExtra(P + "extra.FROM_URI", url(0))
                .putExtra(P + "extra.OVERWRITE", false));
        host.settle();

        assertEquals(List.of("FileDownloader.ERROR", "FileDownloader.DOWNLOADED"), events);
        assertEquals(List.of(), hits);
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(present.toPath()));

        // A TO_PATH that is a folder gets a file named after the URL's last segment, song.mp3.
        host.app.startService(new Intent(intent).putExtra(P + "extra.FROM_URI", url(0))
                .putExtra(P + "extra.TO_PATH", present.getParent()));
        host.settle();
        assertArrayEquals(song, Files.readAllBytes(new File(present.getParentFile(), NAMES[0]).toPath()));
    }

    @Test
    public void aCachedFileHasAContentUri() throws Exception {
        File file = new File(host.cacheService.getCacheDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        // The authority is the package prefix plus fileprovider, and the cache directory is
        // exposed under audio_cache.
        Uri uri = FileProvider.getUriForFile(host.app, P + "fileprovider", file);

        assertEquals("content://" + P + "fileprovider/audio_cache/song.mp3", uri.toString());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(song, in.readAllBytes());
        }
    }

    /** Launches the screen on a list of NAMES at the test's server, saved where its LOAD finds it. */
    private void launch() throws Exception {
        String[] urls = new String[NAMES.length];
        String[] types = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            urls[i] = url(i);
            types[i] = "REMOTE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio163506/playlist_0", "Songs");
        builder.ownerClassName = Audio163506.class.getName();
        builder.addTracks(urls, NAMES, NAMES, types);
        // Saved as Audio163506_playlist.json before the screen starts, so that the screen loads
        // this list.
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio163506_playlist.json");
        host.launch();
        // Drops the broadcasts sent during launch, so each test sees only its own.
        events.clear();
    }

    private String url(int row) {
        return base + NAMES[row];
    }

    private File file(int row) {
        // The path the cache service records for the row's URL; the file may not exist yet.
        return new File(host.cacheService.getItemPath(url(row)));
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    private static void writeCache(File file, String key) throws IOException {
        // A map with one entry that is cached, has a path and is DOWNLOADED, written by
        // AudioCacheMap.write.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(key, true);
        map.setPath(key, "a.mp3");
        map.setState(key, DOWNLOADED);
        try (OutputStream out = new FileOutputStream(file)) {
            map.write(out);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every request is logged before it is answered.
        hits.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
        if (path.equals("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 13 is the byte length of <html></html>, the body of page.mp3, which is served as
            // text/html.
            exchange.sendResponseHeaders(200, 13);
            exchange.getResponseBody().write("<html></html>".getBytes());
        } else if (path.equals("/song.mp3") || path.equals("/slow.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length, then sends the first half and flushes it, so the client
            // has started reading before slow.mp3 stalls.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream out = exchange.getResponseBody();
            out.write(song, 0, song.length / 2);
            out.flush();
            if (path.equals("/slow.mp3")) {
                slowStarted.countDown();
                try {
                    slowGo.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(song, song.length / 2, song.length - song.length / 2);
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
