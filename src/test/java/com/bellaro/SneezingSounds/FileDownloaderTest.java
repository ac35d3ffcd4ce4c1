/*
 * Checks the download service end to end against a local HTTP server by running each request
 * synchronously and recording the local broadcasts it sends. Every test builds a request with req,
 * runs it through run, and compares the space-joined action names, such as "DOWNLOADING PROGRESS
 * DOWNLOADED", before checking extras and the file on disk. setUp registers the receiver and
 * starts a fresh server for each test, and tearDown unregisters the receiver and stops the server.
 * The list got is shared by the receiver and the assertions, and each run call clears it first.
 */
package com.bellaro.SneezingSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * E prefixes every extra key and B every broadcast action; run strips B, so assertions read
     * short names like ERROR.
     */
    private static final String E = "com.bellaro.SneezingSounds.extra.", B = "com.bellaro.SneezingSounds.FileDownloader.broadcast.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };
    private TestHttpServer server;
    private File dir, file;

    @Before public void setUp() throws Exception {
        server = new TestHttpServer();
        dir = new File(tmp.getRoot(), "d");
        file = new File(dir, "a.wav");
        IntentFilter f = new IntentFilter();
        // The filter takes the category too, so broadcasts that carry the default category still
        // match.
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) f.addAction(B + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** A request as AudioCacheService makes it, with an extra of the caller's own. */
    private Intent req(String from, File to, String... refused) {
        // The "own" extra is not one the service reads; the first test checks that every broadcast
        // echoes it back.
        Intent i = new Intent(app, FileDownloader.class).putExtra("own", "y").putExtra(E + "ACCEPT_HEADER", "audio/*");
        if (from != null) i.putExtra(E + "FROM_URI", from);
        if (to != null) i.putExtra(E + "TO_PATH", to.getPath());
        if (refused.length > 0) i.putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(refused)));
        return i;
    }

    /**
     * handleIntent runs the service's work on this thread, and the broadcasts are only delivered
     * once the main looper is idled, so got is complete when the names are joined.
     */
    private String run(IntentServiceController<FileDownloader> c) {
        got.clear();
        c.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return got.stream().map(i -> i.getAction().substring(B.length())).collect(Collectors.joining(" "));
    }

    private String run(Intent req) {
        return run(Robolectric.buildIntentService(FileDownloader.class, req).create());
    }

    @Test public void downloadsWithProgressAtIntervalsAndEnd() throws Exception {
        // 5 << 20 is 5 MiB (5,242,880 bytes), enough for three PROGRESS broadcasts: index 1 falls
        // between 2 MiB and 3 MiB, and index 3 reports the full length, just before DOWNLOADED at
        // index 4.
        byte[] body = new byte[5 << 20];
        new java.util.Random(1).nextBytes(body);
        String url = server.serve("/a", 200, "audio/wav", body);
        // Passing "text/html" as a refused type shows that a refusal list which does not name
        // audio/wav leaves the download alone.
        assertEquals("DOWNLOADING PROGRESS PROGRESS PROGRESS DOWNLOADED", run(req(url, file, "text/html")));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        long first = got.get(1).getLongExtra(E + "PROGRESS_BYTES", 0);
        assertTrue(first >= 2 << 20 && first < 3 << 20);
        assertEquals(body.length, got.get(3).getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(body.length, got.get(3).getLongExtra(E + "TOTAL_BYTES", 0));
        Intent done = got.get(4);
        assertEquals(url, done.getStringExtra(E + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), done.getStringExtra(E + "TO_PATH"));
        for (Intent i : got) assertEquals("y", i.getStringExtra("own"));
    }

    @Test public void refusedTypeOrHttpErrorLeavesNoFile() {
        // The charset parameter is still refused as text/html, and a 404 fails the same way; in
        // both cases DOWNLOADING is followed by ERROR and no file is created.
        String html = server.serve("/h", 200, "text/html; charset=utf-8", new byte[10]);
        String missing = server.serve("/m", 404, "audio/wav", new byte[10]);
        for (String url : new String[] {html, missing}) {
            assertEquals("DOWNLOADING ERROR", run(req(url, file, "text/html")));
            assertNotNull(got.get(1).getStringExtra(E + "ERROR_MESSAGE"));
            assertFalse(file.exists());
        }
        // With no refused types, the same HTML answer downloads normally.
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", run(req(html, file)));
    }

    @Test public void missingParametersSendError() {
        // If either FROM_URI or TO_PATH is missing, a single ERROR is sent with no DOWNLOADING
        // before it.
        for (Intent i : new Intent[] {req(null, file), req(server.url("/a"), null)}) {
            assertEquals("ERROR", run(i));
            assertEquals(app.getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(E + "ERROR_MESSAGE"));
        }
    }

    @Test public void existingFileIsKeptWithoutOverwrite() throws Exception {
        dir.mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        // "/none" has no handler on the server, so DOWNLOADED here shows that an existing file
        // with OVERWRITE false is reported without any transfer.
        assertEquals("DOWNLOADED", run(req(server.url("/none"), file).putExtra(E + "OVERWRITE", false)));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // When TO_PATH is a directory, the target is the URL's last segment inside it, here
        // d/a.wav, which already exists; the reply gives its absolute path.
        assertEquals("DOWNLOADED", run(req(server.url("/a.wav"), dir).putExtra(E + "OVERWRITE", false)));
        assertEquals(file.getAbsolutePath(), got.get(0).getStringExtra(E + "TO_PATH"));
    }

    /**
     * The hook runs on the server thread after the first 64 KiB chunk, while the service is still
     * reading. It delivers a CANCEL for another URL, which must be ignored, and then a CANCEL for
     * this URL.
     */
    @Test public void cancelStopsRunningDownload() {
        String url = server.url("/big");
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, req(url, file)).create();
        Intent cancel = new Intent("com.bellaro.SneezingSounds.FileDownloader.action.CANCEL").putExtra(E + "FROM_URI", url);
        Intent other = new Intent(cancel).putExtra(E + "FROM_URI", server.url("/other"));
        server.serve("/big", 200, "audio/wav", new byte[3 << 20], () -> {
            c.get().onStartCommand(other, 0, 2);
            c.get().onStartCommand(cancel, 0, 3);
        });
        String actions = run(c);
        // The two CANCEL intents are also queued to the service's own looper, so that looper is
        // idled and then the main looper, to collect anything they send.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions, actions.startsWith("DOWNLOADING CANCELLED") && !actions.contains("DOWNLOADED"));
        assertTrue(got.stream().noneMatch(i -> i.getAction().equals(B + "ERROR")));
        // The empty listing shows that the directory exists but no partial file was left behind.
        assertArrayEquals(new String[0], dir.list());
    }
}
