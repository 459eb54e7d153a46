/*
 * Runs FileDownloader as a started service through TestHost: it sends start and cancel intents,
 * TestHost's local HTTP server supplies the bodies, and the test checks the broadcasts the service
 * sends and the files it leaves. Broadcasts pile up in the host's list for the whole test and are
 * never cleared. Each later wait therefore asks for the n-th broadcast of an action, counting
 * every earlier one in the same test. tearDown destroys the service and stops the server after
 * each test.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Each broadcast action is this prefix plus a name, and the host records only the five actions
     * built from it below.
     */
    private static final String PREFIX = "com.example.app.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String TO_PATH = "com.example.app.extra.TO_PATH";
    private static final String CANCEL = "com.example.app.FileDownloader.action.CANCEL";

    private final TestHost host = new TestHost(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
            PREFIX + "CANCELLED", PREFIX + "ERROR");
    private final File folder = host.app.getCacheDir();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a start intent whose caller extra of 7 must come back on every broadcast. A null
     * target leaves TO_PATH out, which provokes the missing-parameter error.
     */
    private Intent download(String fromUri, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, fromUri).putExtra("caller", 7);
        return to == null ? intent : intent.putExtra(TO_PATH, to.getPath());
    }

    @Test
    public void downloadsToAFileOrAFolderWithProgress() throws Exception {
        String uri = host.serve("/music/song.mp3", "audio/mpeg", "song".getBytes());
        File file = new File(folder, "a.mp3");
        host.start(FileDownloader.class, download(uri, file));
        Intent downloaded = host.await(PREFIX + "DOWNLOADED");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(TO_PATH));
        assertArrayEquals("song".getBytes(), Files.readAllBytes(file.toPath()));
        Intent progress = host.await(PREFIX + "PROGRESS");
        // The served body "song" is 4 bytes and is sent with a length of 4, so the first progress
        // report already shows 4 of 4 bytes.
        assertEquals(4, progress.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0));
        assertEquals(4, progress.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0));
        for (String action : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")) {
            assertEquals(7, host.await(PREFIX + action).getIntExtra("caller", 0));
        }

        // With a folder as the target, the file is named after the URI's last path segment,
        // song.mp3; this is the test's second DOWNLOADED.
        host.start(FileDownloader.class, download(uri, folder));
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), host.await(PREFIX + "DOWNLOADED", 2).getStringExtra(TO_PATH));

        // Answers 302 with a Location pointing back to the song and no body (length -1), so this
        // download succeeds only by following the redirect.
        String moved = host.serve("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", uri);
            exchange.sendResponseHeaders(302, -1);
        });
        host.start(FileDownloader.class, download(moved, new File(folder, "moved.mp3")));
        host.await(PREFIX + "DOWNLOADED", 3);
        assertArrayEquals("song".getBytes(), Files.readAllBytes(new File(folder, "moved.mp3").toPath()));

        // Told not to overwrite, a present file is reported at once and left as it is.
        Files.write(file.toPath(), "old".getBytes());
        host.start(FileDownloader.class, download(uri, file).putExtra("com.example.app.extra.OVERWRITE", false));
        host.await(PREFIX + "DOWNLOADED", 4);
        assertArrayEquals("old".getBytes(), Files.readAllBytes(file.toPath()));
        // Three of the four starts broadcast DOWNLOADING; the start that met the kept file did
        // not.
        assertEquals(3, host.count(PREFIX + "DOWNLOADING"));
    }

    @Test
    public void reportsRefusedRepliesAndMissingParameters() throws Exception {
        String page = host.serve("/page", "text/html", "<p>".getBytes());
        File file = new File(folder, "b.mp3");
        host.start(FileDownloader.class, download(page, file)
                .putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        // Refused because text/html is listed as unacceptable; the error message names the type
        // and no file is left behind.
        assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());

        // No context was registered for /missing, and /page is not its prefix, so the server
        // answers 404.
        String missing = page.replace("/page", "/missing");
        host.start(FileDownloader.class, download(missing, file));
        assertTrue(host.await(PREFIX + "ERROR", 2).getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());

        // A cancel that matches no download is dropped, not handled as one.
        host.start(FileDownloader.class, new Intent(CANCEL).putExtra(FROM_URI, page + "?other"));
        host.start(FileDownloader.class, download(page, null));
        // The third ERROR comes from the start without TO_PATH, since the unmatched cancel sent
        // none; it still carries the source URI.
        Intent error = host.await(PREFIX + "ERROR", 3);
        assertEquals(page, error.getStringExtra(FROM_URI));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), error.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        assertEquals(0, host.count(PREFIX + "DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        String uri = host.serve("/long.mp3", exchange -> {
            // A length of 0 makes the reply chunked with no total; the body is two halves of
            // 2,200,000 bytes, and the handler holds between them until the latch opens.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2200000]);
                out.flush();
                cancelled.await(20, TimeUnit.SECONDS);
                out.write(new byte[2200000]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        File file = new File(folder, "long.mp3");
        host.start(FileDownloader.class, download(uri, file));
        // The first progress report shows the download is under way and held mid-body.
        host.await(PREFIX + "PROGRESS");

        Intent cancel = new Intent(CANCEL);
        host.start(FileDownloader.class, cancel.putExtra(FROM_URI, uri + "?other"));
        host.step();
        assertEquals(0, host.count(PREFIX + "CANCELLED"));
        // The same intent is reused, and putExtra replaces FROM_URI with the running download's
        // URI.
        host.start(FileDownloader.class, cancel.putExtra(FROM_URI, uri));
        cancelled.countDown();
        // The matching cancel leads to two CANCELLED broadcasts before the test goes on; the first
        // names the cancelled URI.
        host.await(PREFIX + "CANCELLED", 2);
        assertEquals(uri, host.await(PREFIX + "CANCELLED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertEquals(0, host.count(PREFIX + "DOWNLOADED"));

        // A cancel with no extras cancels whatever runs.
        host.start(FileDownloader.class, new Intent(CANCEL));
        // The third CANCELLED comes from this cancel with no extras.
        host.await(PREFIX + "CANCELLED", 3);
    }
}
