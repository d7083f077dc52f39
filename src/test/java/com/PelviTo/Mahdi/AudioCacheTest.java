/*
 * Robolectric tests that drive AudioCacheService through intents and its bound AudioCacheInterface
 * while a TestServer serves the audio bytes. A local broadcast receiver records each broadcast in
 * got as an action name followed by a uri or a filename. settle drains the services the app asked
 * to start: it delivers intents meant for AudioCacheService to the instance under test and starts
 * any other service through Host, so downloads, saves and loads finish before the asserts. Each
 * test then checks got, the cache's item state and the files on disk.
 */
package com.PelviTo.Mahdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The receiver strips this prefix from each action, so an entry in got reads "DOWNLOADED "
     * followed by the uri.
     */
    private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server;
    /**
     * Filled in the order broadcasts arrive; the tests check membership, not order.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Keyed by class, so a later start of the same service replaces the earlier instance. Tests
     * read a service's last foreground notification from here.
     */
    private final Map<Class<?>, Service> started = new HashMap<>();
    private AudioCacheService service;
    private AudioCacheInterface cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FROM_URI wins when present; SAVED and LOADED broadcasts are recorded by their
            // FILENAME extra instead.
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            got.add(intent.getAction().substring(BROADCAST.length()) + " "
                    + (uri != null ? uri : intent.getStringExtra(EXTRA + "FILENAME")));
        }
    };

    /**
     * JUnit builds a new instance for each test, so each test has its own server, which tearDown
     * closes.
     */
    public AudioCacheTest() throws IOException {
        server = new TestServer();
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Broadcasts that carry the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        newService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    @SuppressWarnings("unchecked")
    private void newService() {
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The unchecked cast assumes onBind returns a ServiceBinder; any other binder throws
        // ClassCastException here.
        cache = ((ServiceBinder<AudioCacheInterface>) service.onBind(new Intent())).getService();
    }

    /** Plays the host: runs each service the app started, until none is left. */
    @SuppressWarnings("unchecked")
    private void settle() throws ClassNotFoundException {
        // Each delivered intent may start further services, so the loop runs until the shadow's
        // queue of started services is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Intents for AudioCacheService go to the existing instance, so its in-memory
                // cache keeps its state.
                Host.deliver(service, intent);
            } else {
                started.put(type, Host.start((Class<? extends Service>) type, intent));
            }
        }
    }

    private void send(String action, String extra, String value) throws ClassNotFoundException {
        // Example: send("DELETE", "FROM_URI", uri) delivers the action ending in ".DELETE" with
        // the FROM_URI extra set to uri, then settles.
        Intent intent = new Intent("com.example.player.AudioCache.action." + action, null, app, AudioCacheService.class);
        Host.deliver(service, intent.putExtra(EXTRA + extra, value));
        settle();
    }

    private String download(String path) throws ClassNotFoundException {
        // The path's own bytes are the body, so "/del.mp3" serves those 8 characters.
        String uri = server.put(path, path.getBytes(), "audio/mpeg");
        send("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    private void saveFile(String name, String uri) throws IOException {
        // Writes a one-entry cache file in the format that AudioCacheMap.read parses, without
        // going through the service.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(uri, true);
        try (OutputStream out = app.openFileOutput(name, 0)) {
            map.write(out);
        }
    }

    @Test
    public void downloadsTwoUrisThenSavesTheCache() throws Exception {
        // Selecting a cache first gives the downloads a file to be saved to, hence the "SAVED
        // dl.cache" broadcast.
        cache.selectCache("dl.cache");
        String first = server.put("/a.mp3", new byte[200_000], "audio/mpeg");
        String second = server.put("/b.mp3", "second".getBytes(), "audio/mpeg");
        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        // Both intents are delivered before settle, so both downloads are queued before either one
        // runs.
        Host.deliver(service, new Intent(intent).putExtra(EXTRA + "FROM_URI", first));
        Host.deliver(service, new Intent(intent).putExtra(EXTRA + "FROM_URI", second));
        settle();

        assertTrue(got.toString(), got.containsAll(List.of("DOWNLOADED " + first, "DOWNLOADED " + second, "SAVED dl.cache")));
        assertTrue(cache.isCached(first) && cache.isCached(second));
        assertEquals(200_000, new File(cache.getFilePath(first)).length());
        assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(cache.getFilePath(second)).toPath()));
        // settle must have started AudioCacheSaver, and it must have posted a foreground
        // notification.
        assertNotNull(shadowOf(started.get(AudioCacheSaver.class)).getLastForegroundNotification());

        // A second request for a cached uri reports ALREADY_IN_CACHE, and by then the service must
        // have left the foreground.
        send("DOWNLOAD", "FROM_URI", second);
        assertTrue(got.contains("ALREADY_IN_CACHE " + second));
        assertTrue("no download left in the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteFetchesTheNewBytesToTheSamePath() throws Exception {
        String uri = download("/over.mp3");
        String path = cache.getFilePath(uri);
        // The same path now serves different bytes, which the cache fetches only when the
        // OVERWRITE extra is set.
        server.put("/over.mp3", "newer bytes".getBytes(), "audio/mpeg");
        // Cleared so that the assert below sees only the second download's broadcast.
        got.clear();
        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        Host.deliver(service, intent.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        settle();

        assertTrue(got.toString(), got.contains("DOWNLOADED " + uri));
        // The overwrite must reuse the cached file's path rather than allocate a new one.
        assertEquals(path, cache.getFilePath(uri));
        assertArrayEquals("newer bytes".getBytes(), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusedTypeAnd404EndInError() throws Exception {
        // A text/html content type is refused; the uri that url returns without a put has nothing
        // behind it.
        String page = server.put("/page.html", "<html/>".getBytes(), "text/html; charset=utf-8");
        send("DOWNLOAD", "FROM_URI", page);
        String missing = server.url("/missing.mp3");
        send("DOWNLOAD", "FROM_URI", missing);

        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            // Neither failure may leave a final file or a partial file behind.
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getPartialPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port. The server thread sends headers promising 9000 bytes but sends
        // only 3000, then blocks on the latch, so the download stays DOWNLOADING.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = socket.accept(); OutputStream out = client.getOutputStream()) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 9000\r\n\r\n".getBytes());
                out.write(new byte[3000]);
                out.flush();
                release.await();
                out.write(new byte[6000]);
            } catch (Exception e) {
                // the test fails on its own asserts
            }
        }).start();
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/slow.mp3";
        cache.downloadFile(uri);
        Intent intent = shadowOf(app).getNextStartedService();
        // FileDownloader is built and driven by hand, with start ids 1 and 2, so that the cancel
        // intent reaches the same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onStartCommand(intent, 0, 1);
        // Waiting for DOWNLOADING makes the cancel hit a running download, not a queued one.
        Host.idleUntil(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING, "DOWNLOADING");

        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel, so the server thread can finish and the test does not
        // hang.
        release.countDown();
        Host.idle(downloader);
        socket.close();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        // A cancelled download must leave neither a cached entry nor a partial file.
        assertFalse(new File(cache.getPartialPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download("/del.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", uri);
        // DELETE completes in the background, so the test waits for its broadcast before checking
        // the file.
        Host.idleUntil(() -> got.contains("DELETED " + uri), "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void mapPastItsCapacityDeletesTheEldestFile() throws Exception {
        String uri = download("/old.mp3");
        File file = new File(cache.getFilePath(uri));
        // Example: with a default capacity of N, the downloaded entry plus N new READY items make
        // N + 1 entries, so the eldest one, the download, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.setItemStatus("uri" + i, CacheItem.Status.READY);
        }
        // Lets the service run the deletion that the eviction triggered.
        Host.idle(service);

        assertTrue(got.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(cache.isTracked(uri));
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        String uri = download("/kept.mp3");
        String path = cache.getFilePath(uri);
        send("SAVE_CACHE", "FILENAME", "kept.cache");
        assertTrue(got.contains("SAVED kept.cache"));
        // The first instance is destroyed before a new one is built, so the new one only learns of
        // the uri through the saved file.
        service.onDestroy();
        AudioCacheService.registerCache("kept.cache", null);

        newService();
        send("LOAD_CACHE", "FILENAME", "kept.cache");
        // After LOAD_CACHE, selecting the same name must show the loaded entry with the same file
        // path.
        cache.selectCache("kept.cache");
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
    }

    @Test
    public void selectCacheSavesTheOldAndLoadsTheNew() throws Exception {
        saveFile("new.cache", "http://x/new.mp3");
        cache.selectCache("old.cache");
        // settle after each select lets the pending save or load finish before the next step.
        settle();
        cache.setItemCached("http://x/old.mp3", true);

        // Switching away writes old.cache and loads new.cache, so the old uri is no longer tracked
        // in memory.
        cache.selectCache("new.cache");
        settle();
        assertTrue(got.toString(), got.containsAll(List.of("SAVED old.cache", "LOADED new.cache")));
        assertTrue(cache.isCached("http://x/new.mp3"));
        assertFalse(cache.isTracked("http://x/old.mp3"));
        // Reads old.cache back directly to show that the old entry reached the disk.
        AudioCacheMap old = new AudioCacheMap(8, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("old.cache"))) {
            old.read(in);
        }
        assertTrue(old.isCached("http://x/old.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsASavedCacheIn() throws Exception {
        saveFile("merged.cache", "http://x/merged.mp3");
        cache.selectCache("current.cache");
        settle();
        cache.setItemCached("http://x/current.mp3", true);

        // Loads the entries of merged.cache into the current cache. The file itself is deleted in
        // the background, hence the wait below.
        cache.mergeAndDelete("merged.cache");
        settle();
        File file = app.getFileStreamPath("merged.cache");
        Host.idleUntil(() -> !file.exists(), "merged.cache deleted");
        assertTrue(cache.isCached("http://x/merged.mp3") && cache.isCached("http://x/current.mp3"));
        assertTrue(got.contains("LOADED merged.cache"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        cache.selectCache("first.cache");
        settle();
        String uri = server.put("/late.mp3", "late".getBytes(), "audio/mpeg");
        // The download is requested while first.cache is selected and finishes only during the
        // settle after the switch.
        cache.downloadFile(uri);
        cache.selectCache("second.cache");
        settle();

        assertTrue(got.contains("DOWNLOADED " + uri));
        // The finished download goes into first.cache, not into the cache that is now selected.
        assertFalse(cache.isTracked(uri));
        AudioCacheMap first = new AudioCacheMap(8, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("first.cache"))) {
            first.read(in);
        }
        assertTrue(first.isCached(uri));
        // AudioCacheUpdater must have been started and must have posted a foreground notification.
        assertNotNull(shadowOf(started.get(AudioCacheUpdater.class)).getLastForegroundNotification());
    }
}
