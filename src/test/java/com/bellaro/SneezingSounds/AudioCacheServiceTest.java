/*
 * Drives AudioCacheService end to end under Robolectric with a local HTTP server. Commands go in
 * through onStartCommand or the bound AudioCacheApi. runStarted then plays the host's part by
 * running each IntentService the service starts. The local-broadcast receiver logs every broadcast
 * as "key action", which log(key) reads back. The tests cover downloads, cache hits and
 * overwrites, cancels and HTTP errors, deletion, saving, loading, switching and merging cache
 * files, and eviction past capacity.
 */
package com.bellaro.SneezingSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix; E prefixes extra names and B prefixes broadcast actions.
     */
    private static final String P = "com.bellaro.SneezingSounds.", E = P + "extra.", B = P + "AudioCache.broadcast.";
    private static final byte[] BODY = "RIFF-sound".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private ServiceController<AudioCacheService> sc;
    private Intent last;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // The key comes from FROM_URI, else FILE, else FILENAME. A STATUS_CHANGE is logged as
            // its lowercase status and any other action by its name, so "queued" is a status and
            // "DOWNLOADED" an action.
            String k = i.getStringExtra(E + "FROM_URI"), a = i.getAction().substring(B.length());
            if (k == null) k = i.getStringExtra(E + "FILE");
            if (k == null) k = i.getStringExtra(E + "FILENAME");
            got.add(k + " " + (a.equals("STATUS_CHANGE") ? i.getStringExtra(E + "STATUS").toLowerCase() : a));
            last = i;
        }
    };
    private TestHttpServer server;
    private AudioCacheService svc;
    private AudioCacheApi api;

    @Before public void setUp() throws Exception {
        server = new TestHttpServer();
        // AsyncTasks run inline on the calling thread, so their work is done before the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter f = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED".split(" ")) f.addAction(B + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        start();
    }

    @After public void tearDown() {
        sc.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    @SuppressWarnings("unchecked")
    private void start() {
        if (sc != null) sc.destroy();
        // start() is also called mid-test to replace the service with a new instance, as a restart
        // would.
        sc = Robolectric.buildService(AudioCacheService.class).create();
        svc = sc.get();
        // The binder hands back the service itself, so api and svc are the same object.
        api = ((LocalBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: runs every service started so far, and those they start, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStarted() throws Exception {
        idle();
        // Each started IntentService is built from its intent's component class and handles the
        // intent synchronously. Idling after each one delivers what it posted, and any service it
        // starts joins the loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle())
            Robolectric.buildIntentService((Class) Class.forName(i.getComponent().getClassName()), i).create().handleIntent();
    }

    private void cmd(String action, String extra, String value) {
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(E + extra, value), 0, 1);
    }

    private String log(String key) {
        // Matching "key " with its space keeps key "a" from picking up entries for "ab"; the
        // remainders are joined by spaces.
        return got.stream().filter(s -> s.startsWith(key + " ")).map(s -> s.substring(key.length() + 1)).collect(Collectors.joining(" "));
    }

    private String fetch(String path) throws Exception {
        String url = server.serve(path, 200, "audio/wav", BODY);
        assertTrue(api.queueDownload(url));
        runStarted();
        return url;
    }

    private String body(String key) throws Exception {
        return new String(Files.readAllBytes(new File(api.getFilePath(key)).toPath()));
    }

    @Test public void downloadsIntoCache() throws Exception {
        String a = server.serve("/a", 200, "audio/wav", BODY);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", a)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play), 0, 1);
        String b = fetch("/b");
        for (String k : new String[] {a, b}) {
            // The command path and the API path are expected to give the same status and broadcast
            // sequence.
            assertEquals("queued downloading DOWNLOADING downloaded DOWNLOADED", log(k));
            assertTrue(api.isCached(k));
            assertEquals("RIFF-sound", body(k));
        }
        // The autoplay PendingIntent fired its "play" broadcast, and the service left the
        // foreground with its notification removed.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped() && shadowOf(svc).getNotificationShouldRemoved());
    }

    @Test public void sameKeyAgainIsInCacheUnlessOverwritten() throws Exception {
        String a = fetch("/a");
        got.clear();
        assertTrue(api.queueDownload(a));
        runStarted();
        // A second request for a cached key only reports it as ready and already in the cache.
        assertEquals("ready ALREADY_IN_CACHE", log(a));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // The cached body is replaced with "old" so the OVERWRITE request can be seen to fetch it
        // again.
        Files.write(new File(api.getFilePath(a)).toPath(), "old".getBytes());
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", a).putExtra(E + "OVERWRITE", true), 0, 1);
        runStarted();
        assertTrue(log(a).endsWith("downloaded DOWNLOADED"));
        assertEquals("RIFF-sound", body(a));
    }

    @Test public void cancelledOrFailedDownload() throws Exception {
        String big = server.url("/big");
        api.queueDownload(big);
        // The worker is created but not yet run, so the cancel can be delivered while it
        // downloads.
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        api.cancelDownload(big);
        Intent cancel = shadowOf(app).getNextStartedService();
        // As on a device, where stopSelf drops it, the worker never takes up the cancel intent.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).pause();
        // 3 << 20 is 3,145,728 bytes; the runnable given to serve hands the held cancel intent to
        // the worker's onStartCommand.
        server.serve("/big", 200, "audio/wav", new byte[3 << 20], () -> c.get().onStartCommand(cancel, 0, 2));
        c.handleIntent();
        idle();
        // A cancelled download ends as CANCELLED with no file at its cache path.
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(big).status);
        assertFalse(new File(api.getFilePath(big)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
        String missing = server.serve("/m", 404, "audio/wav", BODY);
        api.queueDownload(missing);
        runStarted();
        assertEquals("queued downloading DOWNLOADING error ERROR", log(missing));
        assertTrue(last.getStringExtra(E + "ERROR_MESSAGE").contains("404"));
        assertFalse(api.isCached(missing));
    }

    @Test public void deletesCachedFile() throws Exception {
        String a = fetch("/a"), b = fetch("/b");
        got.clear();
        // One key is deleted through the API and one through a DELETE command, and both must end
        // the same way.
        assertTrue(api.deleteCache(a));
        cmd("DELETE", "FROM_URI", b);
        idle();
        for (String k : new String[] {a, b}) {
            assertEquals("ready DELETED", log(k));
            assertFalse(api.isCached(k) || new File(api.getFilePath(k)).exists());
        }
    }

    @Test public void savedCacheLoadsInNewService() throws Exception {
        String a = fetch("/a");
        // A size of 7, unlike the 10-byte body, shows later that the loaded size comes from the
        // saved cache file.
        api.setItemSize(a, 7);
        cmd("SAVE_CACHE", "FILENAME", "c5");
        runStarted();
        assertEquals("SAVED", log("c5"));
        AudioCacheService.registerMap("c5", null);
        start();
        assertFalse(api.isAvailable(a));
        cmd("LOAD_CACHE", "FILENAME", "c5");
        runStarted();
        // b is fetched after loading, so the later load and save must keep it alongside a.
        String b = fetch("/b");
        cmd("LOAD_CACHE", "FILENAME", "c5");
        api.saveCache("c5");
        runStarted();
        assertEquals("SAVED LOADED", log("c5"));
        assertTrue(api.isCached(a) && api.isCached(b));
        assertEquals(7, api.getCacheItem(a).size);
        assertEquals("RIFF-sound", body(a));
    }

    @Test public void unreadableOrMissingCacheFiles() throws Exception {
        // "bad" holds text that is not a cache file, and "none" does not exist.
        try (java.io.OutputStream o = app.openFileOutput("bad", 0)) { o.write("{".getBytes()); }
        for (String f : new String[] {"bad", "none"}) {
            cmd("LOAD_CACHE", "FILENAME", f);
            runStarted();
            // A failed load is expected to broadcast ERROR with an empty key, which log("")
            // matches.
            assertEquals("ERROR", log(""));
            got.clear();
            api.loadAndMerge(f);
            runStarted();
        }
        api.loadAndMerge("none");
        // A missing file is expected to start no worker, while an unreadable one still does;
        // neither merge attempt broadcasts anything.
        assertNull(shadowOf(app).getNextStartedService());
        api.loadAndMerge("bad");
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(got.isEmpty());
    }

    @Test public void switchesAndMergesCacheFiles() throws Exception {
        String a = fetch("/a");
        api.saveCache("c6a");
        runStarted();
        assertTrue(api.isCached(a));
        // Saving under a new name is expected to switch to a map without a, so a is no longer
        // available.
        api.saveCache("c6b");
        runStarted();
        assertFalse(api.isAvailable(a));
        String b = fetch("/b");
        api.loadAndMerge("c6a");
        runStarted();
        assertTrue(log("c6a").endsWith("SAVED LOADED"));
        assertTrue(api.isCached(a) && api.isCached(b));
        // Merging is expected to delete the merged file, so a second merge of c6a has nothing to
        // start.
        assertFalse(app.getFileStreamPath("c6a").exists());
        api.loadAndMerge("c6a");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void downloadEndingAfterSwitchUpdatesItsFile() throws Exception {
        api.saveCache("c7a");
        runStarted();
        String a = server.serve("/a", 200, "audio/wav", BODY);
        api.queueDownload(a);
        // The switch happens before the queued download runs, so its result is expected in c7a's
        // saved file, not in the current map.
        api.saveCache("c7b");
        runStarted();
        assertFalse(api.isAvailable(a));
        assertTrue(log(a).endsWith("downloaded DOWNLOADED"));
        assertTrue(AudioCacheMap.read(app, "c7a").isCached(a));
        assertEquals("RIFF-sound", body(a));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test public void oldestFileLeavesPastCapacity() throws Exception {
        String a = fetch("/a");
        String path = api.getFilePath(a);
        // Filling capacity with new READY keys is expected to evict a, the least recently used,
        // and delete its file, while k0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) api.setItemStatus("k" + i, CacheItem.Status.READY);
        idle();
        assertTrue(log(a).endsWith("DOWNLOADED DELETED"));
        assertFalse(api.isAvailable(a) || new File(path).exists());
        assertTrue(api.isAvailable("k0"));
    }
}
