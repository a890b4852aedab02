/*
 * Checks IDownload, taken from TestSupport.init over a fresh download folder, against a local
 * TestServer whose handler each test supplies. Each Recorder appends its events to one shared
 * list, so a single list shows the order in which the call's own listener, a registered listener
 * and a success processor were told. The download helper starts a transfer and blocks in
 * TestSupport.idleUntil until that call's onCompleted has run, so the assertions read final state.
 * The speed limit lives in a process-wide singleton, which tearDown turns off after every test.
 */
package com.allezo.component_common.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allezo.component_common.Status;
import com.allezo.component_common.TestServer;
import com.allezo.component_common.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Writes each event it gets as "name:detail" into the shared list.
     */
    static class Recorder extends AbstractProgressListener {
        final String name;
        final List<String> events;
        /**
         * These fields are volatile so the test thread, polling them through
         * TestSupport.idleUntil, sees what is written by whichever thread calls onCompleted.
         */
        volatile boolean completed;
        volatile boolean result;
        volatile File file;
        volatile int code;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        @Override
        public void onStart(String url) {
            events.add(name + ":start");
        }

        @Override
        public void onProgress(String url, long total, long process) {
            // Progress is recorded once per recorder, so the order checks don't depend on how many
            // chunks a transfer was read in.
            if (!events.contains(name + ":progress")) {
                events.add(name + ":progress");
            }
        }

        @Override
        public void onEnd(String url, boolean result, File localFile, int code, String msg) {
            events.add(name + ":end");
        }

        @Override
        public void onCompleted(boolean result, File localFile, int code, String msg) {
            // A success gives, for example, "call:completed:true:0:completed", as asserted in the
            // first test.
            events.add(name + ":completed:" + result + ":" + code + ":" + msg);
            this.result = result;
            this.file = localFile;
            this.code = code;
            // Set last: a poller that reads completed as true then also sees the result, file and
            // code written before it, since all four are volatile.
            completed = true;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 48 KB, refilled with the same bytes in every setUp because the Random seed is fixed; the
     * resume test splits it at 24576.
     */
    private final byte[] data = new byte[48 * 1024];

    /**
     * A copy-on-write list, because listeners may add to it on other threads while the test thread
     * reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private File downloadDir;

    private IDownload download;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(data);
        downloadDir = tmp.newFolder("download");
        download = TestSupport.init(downloadDir, tmp.newFolder("cache")).getDownload();
    }

    @After
    public void tearDown() {
        // Without this reset, a limit left on by a failed test would slow every later test in the
        // run; 0 turns the limit off.
        DownloadSpeedLimitManager.getInstance().setSpeedLimit(0);
    }

    /**
     * Starts a download with a recorder named "call" and waits until that recorder's onCompleted
     * has run.
     */
    private Recorder download(String url) throws InterruptedException {
        Recorder recorder = new Recorder("call", events);
        download.download(url, recorder);
        TestSupport.idleUntil(() -> recorder.completed);
        return recorder;
    }

    @Test
    public void downloadSavesTheServersBytesAndTellsProcessorsThenListeners() throws Exception {
        try (TestServer server = new TestServer((exchange, request) ->
                TestServer.send(exchange, 200, "application/octet-stream", data))) {
            download.addSuccessProcessListener((url, file) -> events.add("processor"));
            download.addDownloadListener(new Recorder("registered", events));
            // The saved file takes its name from the last path segment, so "/files/data.bin" lands
            // at download/data.bin.
            String url = server.url("/files/data.bin");

            Recorder recorder = download(url);

            File expected = new File(downloadDir, "data.bin");
            assertEquals(expected, recorder.file);
            assertArrayEquals(data, Files.readAllBytes(expected.toPath()));
            // At each step the registered listener is told before the call's own one, and the
            // success processor runs after progress and before either end event.
            assertEquals(Arrays.asList("registered:start", "call:start", "registered:progress", "call:progress",
                    "processor", "registered:end", "registered:completed:true:0:completed",
                    "call:end", "call:completed:true:0:completed"), events);
            assertTrue(download.alreadyCompleted(url));
            assertEquals(expected, download.url2File(url));
        }
    }

    @Test
    public void checksEndThroughTheListenerWithTheirCodes() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        try (TestServer server = new TestServer(TestServer.heldUntil(release, "application/octet-stream", data))) {
            // Neither a blank URL nor one without a scheme throws: each ends through the listener
            // with its own status code.
            assertEquals(Status.ERROR_DOWNLOAD_URL_EMPTY.code, download("").code);
            assertEquals(Status.ERROR_DOWNLOAD_URL_FORMAT.code, download("data.bin").code);
            assertFalse(download.alreadyCompleted("data.bin"));

            String url = server.url("/slow.bin");
            Recorder first = new Recorder("first", events);
            download.download(url, first);
            // The server holds the first transfer on the latch, so this second call for the same
            // URL arrives while it is still running and is refused.
            Recorder again = download(url);
            assertFalse(again.result);
            assertEquals(Status.ERROR_DOWNLOAD_REPEATED_REQUEST.code, again.code);
            release.countDown();
            TestSupport.idleUntil(() -> first.completed);
            assertTrue(first.result);

            // This is a different URL but has the same file name, slow.bin, which already exists,
            // so the download succeeds without a request.
            Recorder existing = download(server.url("/other/slow.bin"));
            assertTrue(existing.result);
            assertEquals(Status.DOWNLOAD_ALREADY_COMPLETED.code, existing.code);
            // One request in all: the refused repeat, the malformed URLs and the already-completed
            // download never reached the server.
            assertEquals(1, server.requests.size());

            IDownload noDir = TestSupport.init(null, tmp.newFolder("cache2")).getDownload();
            // Reassigned so that the download helper uses the store that has no download folder.
            download = noDir;
            assertEquals(Status.ERROR_DOWNLOAD_DIRECTORY_EMPTY.code, download(url).code);
            assertNull(noDir.url2File(url));
        }
    }

    @Test
    public void httpErrorAndRefusedConnectionEndInAFailedCompletion() throws Exception {
        try (TestServer server = new TestServer((exchange, request) -> TestServer.send(exchange, 404, "missing"))) {
            Recorder notFound = download(server.url("/missing.bin"));
            assertFalse(notFound.result);
            assertNull(notFound.file);
            // A 404 leaves nothing under the target name.
            assertFalse(new File(downloadDir, "missing.bin").exists());
        }
        Recorder refused = download(TestServer.refusedUrl("/refused.bin"));
        assertFalse(refused.result);
        // A refused connection still sends onEnd to the listener before onCompleted.
        assertTrue(events.contains("call:end"));
    }

    @Test
    public void failedDownloadLeavesNoFileAndIsResumedWithARangeRequest() throws Exception {
        int half = data.length / 2;
        AtomicBoolean cutOff = new AtomicBoolean(true);
        try (TestServer server = new TestServer((exchange, request) -> {
            if (cutOff.get()) {
                // While cut off, a request that already carries a Range header gets no body at
                // all.
                if (request.range == null) {
                    // Half of a chunked body, then the connection is cut off.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(data, 0, half);
                    exchange.getResponseBody().flush();
                }
                throw new IOException("cut off");
            }
            // With 49152 bytes and half at 24576, this sends "bytes 24576-49151/49152" and a
            // 24576-byte body.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + half + "-" + (data.length - 1) + "/" + data.length);
            exchange.sendResponseHeaders(206, data.length - half);
            exchange.getResponseBody().write(data, half, data.length - half);
        })) {
            String url = server.url("/resume.bin");
            assertFalse(download(url).result);
            // The failed attempt must keep its partial bytes away from the final name, since the
            // retry asks only for the rest.
            assertFalse(new File(downloadDir, "resume.bin").exists());
            assertFalse(download.alreadyCompleted(url));

            cutOff.set(false);
            Recorder recorder = download(url);

            assertTrue(recorder.result);
            assertEquals(0, recorder.code);
            assertArrayEquals(data, Files.readAllBytes(recorder.file.toPath()));
            // The last request asks for "bytes=24576-", so the retry resumed from the saved half
            // and did not start over.
            assertEquals("bytes=" + half + "-", server.requests.get(server.requests.size() - 1).range);
        }
    }

    @Test
    public void speedLimitHoldsTheDownloadBackUntilTurnedOff() throws Exception {
        // Shadows the field with its first 32 KB.
        byte[] data = Arrays.copyOf(this.data, 32 * 1024);
        try (TestServer server = new TestServer((exchange, request) ->
                TestServer.send(exchange, 200, "application/octet-stream", data))) {
            // 8 KB a second: each sleep but the first waits out a whole window, and 32 KB in
            // reads of at most 8 KB needs at least two sleeps.
            DownloadSpeedLimitManager.getInstance().setSpeedLimit(8);
            long start = System.currentTimeMillis();
            Recorder limited = download(server.url("/limited.bin"));
            long limitedMillis = System.currentTimeMillis() - start;
            assertTrue(limited.result);
            // At least one whole one-second window must pass, so 900 ms is a lower bound with 100
            // ms to spare.
            assertTrue("took " + limitedMillis, limitedMillis >= 900);

            DownloadSpeedLimitManager.getInstance().setSpeedLimit(0);
            start = System.currentTimeMillis();
            assertTrue(download(server.url("/free.bin")).result);
            // With the limit off, the same 32 KB finishes in under 900 ms.
            assertTrue(System.currentTimeMillis() - start < 900);
        }
    }
}
